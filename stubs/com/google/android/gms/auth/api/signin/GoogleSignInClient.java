// Stands in for GoogleSignInClient (com.google.android.gms:play-services-auth, not served): the sign-in intent (see
// GoogleSignIn) and sign-out, which forgets the account signed in last (kept in the app's SharedPreferences).
package com.google.android.gms.auth.api.signin;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class GoogleSignInClient {
    private final Context context;

    GoogleSignInClient(Context context) {
        this.context = context;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("com.google.android.gms.signin.stub", Context.MODE_PRIVATE);
    }

    static void signedIn(String email) {
        prefs(ActivityThread.currentApplication()).edit().putString("account", email).commit();
    }

    /**
     * Unlike the real client, whose intent opens Google's account picker, this intent carries only
     * the action that GoogleSignIn defines.
     */
    public Intent getSignInIntent() {
        return new Intent(GoogleSignIn.ACTION_SIGN_IN);
    }

    public Task<Void> signOut() {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            prefs(context).edit().remove("account").commit();
            source.setResult(null);
        });
        return source.getTask();
    }
}
