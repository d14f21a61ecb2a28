// Stands in for AdditionalUserInfo (com.google.firebase:firebase-auth): the provider's profile (null for anonymous and
// email-link sign-in).
package com.google.firebase.auth;

import java.util.Map;

public class AdditionalUserInfo {
    private final Map<String, Object> profile;

    AdditionalUserInfo(Map<String, Object> profile) {
        this.profile = profile;
    }

    public Map<String, Object> getProfile() {
        return profile;
    }
}
