// Stands in for FirebaseInstanceId (com.google.firebase:firebase-iid), whose servers can't answer here: one token per
// install, kept in the app's SharedPreferences.
package com.google.firebase.iid;

import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.firebase.StubServer;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return StubServer.later(() -> {
            SharedPreferences prefs = StubServer.prefs("com.google.firebase.iid.stub");
            String token = prefs.getString("token", null);
            if (token == null) {
                // The token is made locally from two random UUIDs, where the library gets its
                // token from Firebase's servers.
                token = UUID.randomUUID().toString().replace("-", "") + ":" + UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString("token", token).commit();
            }
            return new InstanceIdResult(token);
        });
    }
}
