// Stands in for FirebaseAuthException (com.google.firebase:firebase-auth): a failed sign-in, with an error code.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthException extends FirebaseException {
    public FirebaseAuthException(String errorCode, String message) {
        // The error code is dropped in this stub, unlike Firebase, whose getErrorCode returns it.
        super(message);
    }
}
