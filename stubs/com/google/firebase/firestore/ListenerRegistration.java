// Stands in for ListenerRegistration (com.google.firebase:firebase-firestore).
package com.google.firebase.firestore;

public class ListenerRegistration {
    ListenerRegistration() {}
}
