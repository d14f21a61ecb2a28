// Stands in for ActionCodeSettings (com.google.firebase:firebase-auth): built by the app, read by nothing here.
package com.google.firebase.auth;

public class ActionCodeSettings {
    private ActionCodeSettings() {}

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Every setter ignores its argument, so the settings that build returns hold nothing, unlike
     * the real builder, which keeps each value.
     */
    public static class Builder {
        private final ActionCodeSettings settings = new ActionCodeSettings();

        public Builder setUrl(String url) {
            return this;
        }

        public Builder setHandleCodeInApp(boolean handleCodeInApp) {
            return this;
        }

        public Builder setDynamicLinkDomain(String domain) {
            return this;
        }

        public Builder setIOSBundleId(String bundleId) {
            return this;
        }

        public Builder setAndroidPackageName(String packageName, boolean installIfNotAvailable, String minimumVersion) {
            return this;
        }

        public ActionCodeSettings build() {
            return settings;
        }
    }
}
