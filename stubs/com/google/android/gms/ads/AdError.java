// Stands in for AdError (com.google.android.gms:play-services-ads, not served).
package com.google.android.gms.ads;

public class AdError {
    private final String message;

    /**
     * Code and domain are dropped; the real class keeps both.
     */
    public AdError(int code, String message, String domain) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
