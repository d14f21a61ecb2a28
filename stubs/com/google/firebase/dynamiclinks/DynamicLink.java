// Stands in for DynamicLink and its builders (com.google.firebase:firebase-dynamic-links). The link built is the long
// form: <prefix>/?link=<deep link>&apn=<package>[&efr=1][&ibi=<bundle id>][&isi=<app store id>].
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.firebase.StubServer;

public final class DynamicLink {
    private DynamicLink() {}

    public static final class Builder {
        private Uri link;
        private String domainUriPrefix;
        private NavigationInfoParameters navigationInfo;
        private AndroidParameters android;
        private IosParameters ios;

        Builder() {}

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setDomainUriPrefix(String domainUriPrefix) {
            this.domainUriPrefix = domainUriPrefix;
            return this;
        }

        public Builder setNavigationInfoParameters(NavigationInfoParameters parameters) {
            this.navigationInfo = parameters;
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters parameters) {
            this.android = parameters;
            return this;
        }

        public Builder setIosParameters(IosParameters parameters) {
            this.ios = parameters;
            return this;
        }

        /**
         * Unlike the real method, which asks the Dynamic Links service for a short link, this one
         * never shortens: a prefix "p/" and a link "L" give "p/?link=" followed by the encoded L,
         * then the optional parameters, and getShortLink returns that long link.
         */
        public Task<ShortDynamicLink> buildShortDynamicLink() {
            return StubServer.later(() -> {
                if (link == null || domainUriPrefix == null) throw new IllegalArgumentException("Link and domain prefix are required");
                StringBuilder s = new StringBuilder(domainUriPrefix.replaceAll("/+$", ""))
                        .append("/?link=").append(Uri.encode(link.toString()));
                if (android != null) s.append("&apn=").append(Uri.encode(android.packageName));
                if (navigationInfo != null && navigationInfo.forcedRedirect) s.append("&efr=1");
                if (ios != null) {
                    s.append("&ibi=").append(Uri.encode(ios.bundleId));
                    if (ios.appStoreId != null) s.append("&isi=").append(Uri.encode(ios.appStoreId));
                }
                return new ShortDynamicLink(Uri.parse(s.toString()));
            });
        }
    }

    public static final class NavigationInfoParameters {
        final boolean forcedRedirect;

        NavigationInfoParameters(boolean forcedRedirect) {
            this.forcedRedirect = forcedRedirect;
        }

        public static final class Builder {
            private boolean forcedRedirect;

            public Builder setForcedRedirectEnabled(boolean forcedRedirectEnabled) {
                this.forcedRedirect = forcedRedirectEnabled;
                return this;
            }

            public NavigationInfoParameters build() {
                return new NavigationInfoParameters(forcedRedirect);
            }
        }
    }

    /** For the app itself: its package name. */
    public static final class AndroidParameters {
        final String packageName;

        AndroidParameters(String packageName) {
            this.packageName = packageName;
        }

        public static final class Builder {
            public AndroidParameters build() {
                return new AndroidParameters(StubServer.app().getPackageName());
            }
        }
    }

    public static final class IosParameters {
        final String bundleId;
        final String appStoreId;

        IosParameters(String bundleId, String appStoreId) {
            this.bundleId = bundleId;
            this.appStoreId = appStoreId;
        }

        public static final class Builder {
            private final String bundleId;
            private String appStoreId;

            public Builder(String bundleId) {
                this.bundleId = bundleId;
            }

            public Builder setAppStoreId(String appStoreId) {
                this.appStoreId = appStoreId;
                return this;
            }

            public IosParameters build() {
                return new IosParameters(bundleId, appStoreId);
            }
        }
    }
}
