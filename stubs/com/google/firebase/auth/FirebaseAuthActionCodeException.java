// Stands in for FirebaseAuthActionCodeException (com.google.firebase:firebase-auth): an invalid or used email-link code.
package com.google.firebase.auth;

public class FirebaseAuthActionCodeException extends FirebaseAuthException {
    public FirebaseAuthActionCodeException(String errorCode, String message) {
        super(errorCode, message);
    }
}
