// Stands in for DocumentReference (com.google.firebase:firebase-firestore). A snapshot listener polls the stub server
// every second and is called on the main thread with the first answer and with every change (a missing document
// gives a snapshot without data; a failing server an error, which ends the listener, as a refused listen does; an
// unreachable server counts as offline: nothing is called). Polling stops once the Application that added the
// listener is no longer the current one, or the listener's registration is removed.
package com.google.firebase.firestore;

import android.app.Application;
import android.net.Uri;

import com.google.firebase.StubServer;

import java.io.IOException;
import java.util.Objects;

public class DocumentReference {
    private static final long POLL_MS = 1000;
    private final String path;

    DocumentReference(String path) {
        this.path = path;
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        Application app = StubServer.app();
        ListenerRegistration registration = new ListenerRegistration();
        Thread poller = new Thread(() -> {
            Object last = registration; // nothing delivered yet
            while (StubServer.app() == app && !registration.removed) {
                try {
                    StubServer.Response response = StubServer.request("GET", "/stub/firestore/" + Uri.encode(path, "/"), null, null);
                    if (response.code != 200 && response.code != 404) {
                        deliver(app, registration, listener, null,
                                new FirebaseFirestoreException("Listen failed: HTTP " + response.code));
                        return;
                    }
                    String json = response.code == 200 ? response.text() : null;
                    if (last == registration || !Objects.equals(json, last)) {
                        last = json;
                        deliver(app, registration, listener, new DocumentSnapshot(json), null);
                    }
                } catch (IOException e) {
                    // offline: nothing to tell the listener
                }
                try {
                    StubServer.origin();
                    // So changes reach the listener up to a second late, where Firebase pushes
                    // them as they happen.
                    Thread.sleep(POLL_MS);
                } catch (IOException | InterruptedException e) {
                    return;
                }
            }
        }, "firestore-stub-listener");
        poller.setDaemon(true);
        poller.start();
        return registration;
    }

    private static void deliver(Application app, ListenerRegistration registration, EventListener<DocumentSnapshot> listener,
                                DocumentSnapshot value, FirebaseFirestoreException error) {
        StubServer.onMain(() -> {
            if (StubServer.app() == app && !registration.removed) listener.onEvent(value, error);
        });
    }
}
