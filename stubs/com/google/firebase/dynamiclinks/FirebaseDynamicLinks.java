// Stands in for FirebaseDynamicLinks (com.google.firebase:firebase-dynamic-links), whose service can't answer here:
// share links are built in their long form (prefix + ?link=...), and a link is resolved from the intent's own data.
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.firebase.StubServer;

public class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();

    public static FirebaseDynamicLinks getInstance() {
        return INSTANCE;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder();
    }

    /** The deep link inside the intent's dynamic link (its link parameter); null when the intent has none. */
    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        return StubServer.later(() -> {
            String link = data == null || !data.isHierarchical() ? null : data.getQueryParameter("link");
            return link == null ? null : new PendingDynamicLinkData(Uri.parse(link));
        });
    }
}
