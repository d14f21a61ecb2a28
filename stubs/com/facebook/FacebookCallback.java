// Stands in for FacebookCallback (com.facebook.android:facebook-core), whose service can't answer here.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
