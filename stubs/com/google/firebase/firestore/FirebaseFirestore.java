// Stands in for FirebaseFirestore (com.google.firebase:firebase-firestore), whose servers can't answer here: documents
// are read from the stub server (GET /stub/firestore/{collection}/{document}).
package com.google.firebase.firestore;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(collectionPath);
    }
}
