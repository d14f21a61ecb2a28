// Stands in for GoogleAuthProvider (com.google.firebase:firebase-auth).
package com.google.firebase.auth;

public class GoogleAuthProvider {
    /**
     * The access token is ignored in this stub, while the real provider keeps it in the credential
     * as well.
     */
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential("google.com", idToken);
    }
}
