// Stands in for CollectionReference (com.google.firebase:firebase-firestore).
package com.google.firebase.firestore;

public class CollectionReference {
    private final String path;

    CollectionReference(String path) {
        this.path = path;
    }

    public DocumentReference document(String documentPath) {
        // Any path is accepted here; Firebase throws IllegalArgumentException for one that names
        // no document.
        return new DocumentReference(path + "/" + documentPath);
    }
}
