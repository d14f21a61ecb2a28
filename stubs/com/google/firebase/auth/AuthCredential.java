// Stands in for AuthCredential (com.google.firebase:firebase-auth): a provider and its token. profile() reads what
// Firebase's server would learn from the provider: the claims of the Google ID token (an unsigned JWT from the Google
// Sign-In stand-in) or the base64url JSON profile the Facebook stand-in puts in its access token.
package com.google.firebase.auth;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class AuthCredential {
    private final String provider;
    private final String token;

    AuthCredential(String provider, String token) {
        this.provider = provider;
        this.token = token;
    }

    public String getProvider() {
        return provider;
    }

    JSONObject profile() throws FirebaseAuthException {
        try {
            String part = "google.com".equals(provider) ? token.split("\\.")[1] : token;
            JSONObject profile = new JSONObject(new String(
                    Base64.decode(part, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), StandardCharsets.UTF_8));
            if (!profile.has("id") && profile.has("sub")) profile.put("id", profile.getString("sub"));
            if (!profile.has("id") && !profile.has("email")) throw new JSONException("no account");
            return profile;
        } catch (RuntimeException | JSONException e) {
            throw new FirebaseAuthException("ERROR_INVALID_CREDENTIAL", "The supplied auth credential is malformed.");
        }
    }
}
