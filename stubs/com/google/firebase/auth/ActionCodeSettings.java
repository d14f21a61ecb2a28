// Stands in for ActionCodeSettings (com.google.firebase:firebase-auth): built by the app, read by nothing here.
package com.google.firebase.auth;

public class ActionCodeSettings {
    private String url;
    private boolean handleCodeInApp;
    private String dynamicLinkDomain;
    private String iosBundleId;
    private String androidPackageName;
    private boolean androidInstallApp;
    private String androidMinimumVersion;

    private ActionCodeSettings() {}

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final ActionCodeSettings settings = new ActionCodeSettings();

        public Builder setUrl(String url) {
            settings.url = url;
            return this;
        }

        public Builder setHandleCodeInApp(boolean handleCodeInApp) {
            settings.handleCodeInApp = handleCodeInApp;
            return this;
        }

        public Builder setDynamicLinkDomain(String domain) {
            settings.dynamicLinkDomain = domain;
            return this;
        }

        public Builder setIOSBundleId(String bundleId) {
            settings.iosBundleId = bundleId;
            return this;
        }

        public Builder setAndroidPackageName(String packageName, boolean installIfNotAvailable, String minimumVersion) {
            settings.androidPackageName = packageName;
            settings.androidInstallApp = installIfNotAvailable;
            settings.androidMinimumVersion = minimumVersion;
            return this;
        }

        public ActionCodeSettings build() {
            return settings;
        }
    }
}
