// Stands in for LoginManager (com.facebook.android:facebook-login), whose service can't answer here. Login starts an
// activity for result with this stand-in's own action (ACTION_LOGIN),
// which nothing in the app answers: a test or a person supplies the result (RESULT_OK with the account's EXTRA_ID
// and/or EXTRA_EMAIL, EXTRA_NAME, EXTRA_PHOTO). No data or another result code is a cancel; RESULT_OK without id or
// email is an error. The logged-in token is kept per Application until logOut.
package com.facebook.login;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.content.Intent;
import android.util.Base64;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Collection;

public class LoginManager {
    public static final String ACTION_LOGIN = "com.facebook.login.stub.LOGIN";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_PHOTO = "photo";
    public static final int REQUEST_CODE = 0xface;

    private static LoginManager instance;
    private final Application app;
    private AccessToken currentAccessToken;

    private LoginManager(Application app) {
        this.app = app;
    }

    public static synchronized LoginManager getInstance() {
        Application app = ActivityThread.currentApplication();
        // A new instance for each Application, so each test app starts logged out; Facebook's
        // LoginManager is one instance for the whole process.
        if (instance == null || instance.app != app) instance = new LoginManager(app);
        return instance;
    }

    public void logOut() {
        currentAccessToken = null;
    }

    /** Stand-in plumbing for LoginButton: opens the login screen from the fragment, or else the activity. */
    public void logIn(Fragment fragment, Activity activity) {
        Intent intent = new Intent(ACTION_LOGIN);
        if (fragment != null) fragment.startActivityForResult(intent, REQUEST_CODE);
        else activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /** Stand-in plumbing for LoginButton: reads the login screen's result. */
    public void onActivityResult(int resultCode, Intent data, Collection<String> permissions,
                                 FacebookCallback<LoginResult> callback) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            callback.onCancel();
            return;
        }
        String email = data.getStringExtra(EXTRA_EMAIL);
        String id = data.hasExtra(EXTRA_ID) ? data.getStringExtra(EXTRA_ID) : email;
        if (id == null) {
            callback.onError(new FacebookException("The login result has no account"));
            return;
        }
        try {
            JSONObject profile = new JSONObject().put("id", id).putOpt("name", data.getStringExtra(EXTRA_NAME))
                    .putOpt("picture", data.getStringExtra(EXTRA_PHOTO))
                    .putOpt("email", permissions.contains("email") ? email : null);
            // The token is kept only in memory on this instance, unlike Facebook's, which stores
            // the current token across restarts.
            currentAccessToken = new AccessToken(Base64.encodeToString(profile.toString().getBytes(StandardCharsets.UTF_8),
                    Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), id);
        } catch (JSONException e) {
            callback.onError(new FacebookException(e.getMessage()));
            return;
        }
        callback.onSuccess(new LoginResult(currentAccessToken));
    }
}
