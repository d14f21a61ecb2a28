// Stands in for the payment SDK's Settings (com.jaldeno.android.model): the seller and the environment.
package com.jaldeno.android.model;

public class Settings {
    private final String sellerId;
    private final Environment environment;

    public Settings(String sellerId, Environment environment) {
        this.sellerId = sellerId;
        this.environment = environment;
    }

    public enum Environment {
        STAGING
    }
}
