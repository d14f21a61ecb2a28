// Stands in for FirebaseAuth (com.google.firebase:firebase-auth), whose servers can't answer here. Accounts live in the
// app's SharedPreferences (as the real one keeps the signed-in user across restarts); ID tokens are unsigned JWTs
// that the stub server reads. Email-link codes are checked with the stub server.
package com.google.firebase.auth;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.StubServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static FirebaseAuth instance;
    private final Application app;

    private FirebaseAuth(Application app) {
        this.app = app;
    }

    /**
     * Unlike the real singleton, a new instance is made whenever the current Application is not
     * the one the last instance was made with.
     */
    public static synchronized FirebaseAuth getInstance() {
        Application app = StubServer.app();
        if (instance == null || instance.app != app) instance = new FirebaseAuth(app);
        return instance;
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("com.google.firebase.auth.stub", Context.MODE_PRIVATE);
    }

    public FirebaseUser getCurrentUser() {
        String uid = prefs().getString("current", null);
        String json = uid == null ? null : prefs().getString("user:" + uid, null);
        try {
            return json == null ? null : FirebaseUser.fromJson(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    public Task<AuthResult> signInAnonymously() {
        return StubServer.later(() -> {
            FirebaseUser current = getCurrentUser();
            FirebaseUser user = current != null && current.isAnonymous() ? current
                    : save(new FirebaseUser(newUid(), "anonymous", null, null));
            return signedIn(user, null);
        });
    }

    /** Google and Facebook: the provider's profile comes from the credential's token; same provider and email, same uid. */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        // Unlike the real method, nothing is checked with a server: the token is only decoded, and
        // the uid is found again by provider plus lowercased email, or by the profile's id when
        // there is no email.
        return StubServer.later(() -> {
            JSONObject profile = credential.profile();
            String email = profile.has("email") ? profile.getString("email") : null;
            String key = email != null ? email.toLowerCase(Locale.ROOT) : profile.getString("id");
            FirebaseUser user = account(credential.getProvider() + ":" + key, credential.getProvider(), email,
                    profile.has("picture") ? profile.getString("picture") : null);
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = profile.keys(); keys.hasNext(); ) {
                String k = keys.next();
                map.put(k, profile.get(k));
            }
            return signedIn(user, map);
        });
    }

    public boolean isSignInWithEmailLink(String link) {
        return emailLinkCode(link) != null;
    }

    public Task<AuthResult> signInWithEmailLink(String email, String link) {
        String code = emailLinkCode(link);
        return StubServer.inBackground(() -> {
            if (code == null || email == null) throw invalidCode();
            byte[] body = new JSONObject().put("email", email).put("oobCode", code).toString()
                    .getBytes(StandardCharsets.UTF_8);
            StubServer.Response response;
            try {
                response = StubServer.request("POST", "/stub/auth/email-link", "application/json", body);
            } catch (IOException e) {
                throw new FirebaseException("A network error occurred: " + e.getMessage(), e);
            }
            if (response.code != 200) throw invalidCode();
            return signedIn(account("emailLink:" + email.toLowerCase(Locale.ROOT), "emailLink", email, null), null);
        });
    }

    public void signOut() {
        prefs().edit().remove("current").commit();
    }

    /** The oobCode of a sign-in link (mode=signIn), also when the link sits in a dynamic link's link parameter. */
    private static String emailLinkCode(String link) {
        if (link == null) return null;
        try {
            Uri uri = Uri.parse(link);
            String code = uri.getQueryParameter("oobCode");
            if ("signIn".equals(uri.getQueryParameter("mode")) && code != null && !code.isEmpty()) return code;
            return emailLinkCode(uri.getQueryParameter("link"));
        } catch (UnsupportedOperationException e) {
            return null;
        }
    }

    private static FirebaseAuthActionCodeException invalidCode() {
        return new FirebaseAuthActionCodeException("ERROR_INVALID_ACTION_CODE",
                "The sign-in link is invalid, expired or already used.");
    }

    private static String newUid() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 28);
    }

    private FirebaseUser account(String key, String provider, String email, String photo) throws JSONException {
        String uid = prefs().getString("account:" + key, null);
        if (uid == null) {
            uid = newUid();
            prefs().edit().putString("account:" + key, uid).commit();
        }
        return save(new FirebaseUser(uid, provider, email, photo));
    }

    private FirebaseUser save(FirebaseUser user) throws JSONException {
        prefs().edit().putString("user:" + user.getUid(), user.toJson().toString()).commit();
        return user;
    }

    private AuthResult signedIn(FirebaseUser user, Map<String, Object> profile) {
        prefs().edit().putString("current", user.getUid()).commit();
        return new AuthResult(new AdditionalUserInfo(profile));
    }
}
