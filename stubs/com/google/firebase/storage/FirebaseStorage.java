// Stands in for FirebaseStorage (com.google.firebase:firebase-storage), whose servers can't answer here: files are
// stored by the stub server (PUT /stub/storage/{path}), which answers with their download URL.
package com.google.firebase.storage;

import android.app.Application;

import com.google.firebase.StubServer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseStorage {
    private static FirebaseStorage instance;
    private final Application app;
    /** Download URLs of the files uploaded in this Application, by path. */
    final Map<String, String> downloadUrls = new ConcurrentHashMap<>();

    private FirebaseStorage(Application app) {
        this.app = app;
    }

    public static synchronized FirebaseStorage getInstance() {
        Application app = StubServer.app();
        if (instance == null || instance.app != app) instance = new FirebaseStorage(app);
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }
}
