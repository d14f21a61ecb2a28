// Stands in for the payment SDK's PayMeError (com.jaldeno.android.error).
package com.jaldeno.android.error;

public class PayMeError {
    private final String statusErrorDetails;

    public PayMeError(String statusErrorDetails) {
        this.statusErrorDetails = statusErrorDetails;
    }

    public String getStatusErrorDetails() {
        return statusErrorDetails;
    }
}
