// Stands in for InstanceIdResult (com.google.firebase:firebase-iid).
package com.google.firebase.iid;

/**
 * This is a class with no getId, while the library's InstanceIdResult is an interface that also
 * gives getId.
 */
public class InstanceIdResult {
    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
