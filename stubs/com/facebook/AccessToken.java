// Stands in for AccessToken (com.facebook.android:facebook-core). With no Facebook server to ask, the token carries the
// granted profile itself: base64url of a JSON object {id, name, picture, email (only with the email permission)},
// which the Firebase Auth stand-in reads as Firebase's server would read the profile from Facebook.
package com.facebook;

public class AccessToken {
    private final String token;
    private final String userId;

    /**
     * Only token and user id are kept, with no expiry, permissions or application id, which
     * Facebook's AccessToken also carries.
     */
    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "{AccessToken userId:" + userId + "}";
    }
}
