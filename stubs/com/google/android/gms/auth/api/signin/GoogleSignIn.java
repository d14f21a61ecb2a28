// Stands in for GoogleSignIn (com.google.android.gms:play-services-auth, not served; GoogleSignInAccount and
// GoogleSignInOptions are the real ones of play-services-base). The sign-in intent has this stand-in's own action
// (ACTION_SIGN_IN), which nothing in the app answers: a test or a person supplies the result Intent with the
// account's EXTRA_EMAIL (required), EXTRA_NAME, EXTRA_PHOTO and EXTRA_ID (default: the email).
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;

public final class GoogleSignIn {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.stub.SIGN_IN";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_PHOTO = "photo";
    /** The status code of a cancelled sign-in. */
    private static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignIn() {}

    /**
     * Options are ignored. Every account carries an ID token and is granted no scopes, whatever
     * was requested.
     */
    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context.getApplicationContext());
    }

    /** Completed at once, as the real one: the account in the result, or ApiException(SIGN_IN_CANCELLED). */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(EXTRA_EMAIL);
        if (email == null) return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED, "Sign in cancelled")));
        String id = data.hasExtra(EXTRA_ID) ? data.getStringExtra(EXTRA_ID) : email;
        String name = data.getStringExtra(EXTRA_NAME);
        String photo = data.getStringExtra(EXTRA_PHOTO);
        String idToken;
        try {
            JSONObject claims = new JSONObject().put("iss", "https://accounts.google.com").put("sub", id)
                    .put("email", email).putOpt("name", name).putOpt("picture", photo)
                    .put("iat", System.currentTimeMillis() / 1000);
            idToken = base64Url(new JSONObject().put("alg", "none").put("typ", "JWT")) + "." + base64Url(claims) + ".";
        } catch (JSONException e) {
            return Tasks.forException(e);
        }
        GoogleSignInClient.signedIn(email);
        // play-services-base's own factory (id, idToken, email, displayName, givenName, familyName, photoUrl,
        // expirationTimeSecs, obfuscatedIdentifier, grantedScopes)
        return Tasks.forResult(GoogleSignInAccount.zab(id, idToken, email, name, null, null,
                photo == null ? null : Uri.parse(photo), System.currentTimeMillis() / 1000 + 3600, id, new HashSet<>()));
    }

    private static String base64Url(JSONObject json) {
        return Base64.encodeToString(json.toString().getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
