package com.zalrafen.infrastructure;

import android.app.Application;

import com.zalrafen.infrastructure.mvvm.model.network.ApiConfig;

/**
 * Application base: keeps the running application, whose API configuration the network layer reads.
 */
public abstract class BaseApplication extends Application {
    /**
     * Null until onCreate runs. Anything calling getInstance, ApiController included, must be
     * created after that.
     */
    private static BaseApplication sInstance;

    public static BaseApplication getInstance() {
        return sInstance;
    }

    /**
     * Base URL, app auth header and interceptors of every ApiController.
     */
    public abstract ApiConfig getApiConfig();

    @Override
    public void onCreate() {
        super.onCreate();
        // Set after super.onCreate, before any subclass code that follows its super call.
        sInstance = this;
    }
}
