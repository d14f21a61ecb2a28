// Stands in for FirebaseFirestoreException (com.google.firebase:firebase-firestore).
package com.google.firebase.firestore;

import com.google.firebase.FirebaseException;

public class FirebaseFirestoreException extends FirebaseException {
    /**
     * Carries only a message here, while the library's FirebaseFirestoreException also carries a
     * Code, read through getCode.
     */
    FirebaseFirestoreException(String message) {
        super(message);
    }
}
