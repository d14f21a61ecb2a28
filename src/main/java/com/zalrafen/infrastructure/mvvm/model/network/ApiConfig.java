package com.zalrafen.infrastructure.mvvm.model.network;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Interceptor;

/**
 * What ApiController builds its Retrofit services from.
 */
public class ApiConfig {
    final String baseUrl;
    final String authHeaderName;
    final String authHeaderValue;
    final List<Interceptor> interceptors;

    private ApiConfig(Builder builder) {
        baseUrl = builder.baseUrl;
        authHeaderName = builder.authHeaderName;
        authHeaderValue = builder.authHeaderValue;
        // Copied, so interceptors added to the builder after build() do not reach this config.
        interceptors = new ArrayList<>(builder.interceptors);
    }

    public static class Builder {
        private final String baseUrl;
        /**
         * Null unless setAuthHeader is called; ApiController then adds no auth header.
         */
        private String authHeaderName;
        private String authHeaderValue;
        private final List<Interceptor> interceptors = new ArrayList<>();

        /**
         * @param baseUrl ends with "/", the endpoints' paths are appended to it
         */
        public Builder(String baseUrl) {
            this.baseUrl = baseUrl;
        }

        /**
         * A header sent with every request.
         */
        public Builder setAuthHeader(String name, String value) {
            // A second call replaces the first header.
            authHeaderName = name;
            authHeaderValue = value;
            return this;
        }

        /**
         * Runs on every request, after the auth header is set.
         */
        public Builder addInterceptor(Interceptor interceptor) {
            // Interceptors run in the order they are added.
            interceptors.add(interceptor);
            return this;
        }

        public ApiConfig build() {
            return new ApiConfig(this);
        }
    }
}
