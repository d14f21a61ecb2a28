// Stands in for ListenerRegistration (com.google.firebase:firebase-firestore): remove() ends the listener.
package com.google.firebase.firestore;

public class ListenerRegistration {
    volatile boolean removed;

    ListenerRegistration() {}

    public void remove() {
        removed = true;
    }
}
