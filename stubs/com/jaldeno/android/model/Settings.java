// Stands in for the payment SDK's Settings (com.jaldeno.android.model): the seller and the environment.
package com.jaldeno.android.model;

public class Settings {
    public Settings(String sellerId, Environment environment) {
    }

    public enum Environment {
        STAGING
    }
}
