// Stands in for FirebaseUser (com.google.firebase:firebase-auth). getIdToken issues the ID token the stub server reads:
// an unsigned JWT with user_id, email, sign_in_provider and iat.
package com.google.firebase.auth;

import android.net.Uri;
import android.util.Base64;

import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.firebase.StubServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class FirebaseUser {
    private final String uid;
    private final String provider;
    private final String email;
    private final String photo;

    FirebaseUser(String uid, String provider, String email, String photo) {
        this.uid = uid;
        this.provider = provider;
        this.email = email;
        this.photo = photo;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    /** Nullable, as in the real API: Kotlin callers' photoUrl.toString() then gives "null", not a throw. */
    @Nullable
    public Uri getPhotoUrl() {
        return photo == null ? null : Uri.parse(photo);
    }

    public boolean isAnonymous() {
        return "anonymous".equals(provider);
    }

    /** A fresh token each call, whatever forceRefresh says. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return StubServer.later(() -> {
            // No exp, aud or iss claims here, unlike Firebase ID tokens, which always carry them.
            JSONObject payload = new JSONObject().put("user_id", uid).put("email", email == null ? JSONObject.NULL : email)
                    .put("sign_in_provider", provider).put("iat", System.currentTimeMillis() / 1000);
            return new GetTokenResult(base64Url(new JSONObject().put("alg", "none").put("typ", "JWT")) + "."
                    + base64Url(payload) + ".");
        });
    }

    private static String base64Url(JSONObject json) {
        return Base64.encodeToString(json.toString().getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("uid", uid).put("provider", provider).putOpt("email", email).putOpt("photo", photo);
    }

    static FirebaseUser fromJson(JSONObject json) throws JSONException {
        return new FirebaseUser(json.getString("uid"), json.getString("provider"),
                json.has("email") ? json.getString("email") : null, json.has("photo") ? json.getString("photo") : null);
    }
}
