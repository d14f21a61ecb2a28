// Stands in for ShortDynamicLink (com.google.firebase:firebase-dynamic-links). With no link service to shorten it,
// the link is the long one.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public class ShortDynamicLink {
    private final Uri shortLink;

    ShortDynamicLink(Uri shortLink) {
        this.shortLink = shortLink;
    }

    public Uri getShortLink() {
        return shortLink;
    }
}
