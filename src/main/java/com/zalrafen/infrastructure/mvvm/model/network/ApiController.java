package com.zalrafen.infrastructure.mvvm.model.network;

import com.google.gson.GsonBuilder;
import com.zalrafen.infrastructure.BaseApplication;

import io.reactivex.ObservableTransformer;
import io.reactivex.SingleTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Owns the Retrofit service T, built from the application's ApiConfig: base URL plus getEndpoint(), the auth
 * header and the interceptors on every request, Gson bodies, RxJava 2 calls. HTTP errors arrive as
 * retrofit2.HttpException.
 */
public abstract class ApiController<T> {
    /** System property: origin (e.g. http://localhost:8099) that replaces the base URL's, keeping its path. */
    private static final String SERVER_PROPERTY = "reco99fm.server";

    protected final T api;

    public ApiController() {
        // Null before the application's onCreate, so controllers must be created after it.
        ApiConfig config = BaseApplication.getInstance().getApiConfig();
        OkHttpClient.Builder client = new OkHttpClient.Builder();
        // Added before the config's interceptors, so they already see the header.
        if (config.authHeaderName != null) {
            // header() replaces any header of that name the request already has.
            client.addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                    .header(config.authHeaderName, config.authHeaderValue).build()));
        }
        for (Interceptor interceptor : config.interceptors) {
            client.addInterceptor(interceptor);
        }
        // getEndpoint and getApiClass run here, before any subclass constructor body, so they
        // can't rely on its fields. Retrofit requires the joined URL to end in "/": ".../api/"
        // plus "user/" gives ".../api/user/".
        api = new Retrofit.Builder()
                .baseUrl(onServer(config.baseUrl + getEndpoint()))
                .client(client.build())
                .addConverterFactory(GsonConverterFactory.create(
                        new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create()))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(getApiClass());
    }

    protected abstract Class<T> getApiClass();

    /**
     * Path appended to the base URL for this service ("" for none).
     */
    protected abstract String getEndpoint();

    /**
     * Request on the io scheduler, result on the main thread.
     */
    protected <R> ObservableTransformer<R, R> applyTransformer() {
        // subscribeOn places the request on io wherever the transformer is applied, and observeOn
        // delivers to the main thread.
        return upstream -> upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The same scheduling for Single calls.
     */
    protected <R> SingleTransformer<R, R> applyTransformerSingle() {
        return upstream -> upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The url on the server of the setting (its origin, the url's path), or the url itself when none is set; the app's
     * other server urls (the live radio stream) go through here too.
     */
    public static String onServer(String url) {
        // HttpUrl.get throws IllegalArgumentException for anything that is not an http or https
        // URL, so the url and the property must both parse.
        HttpUrl base = HttpUrl.get(url);
        String server = System.getProperty(SERVER_PROPERTY);
        // An empty property counts as unset.
        if (server == null || server.isEmpty()) {
            return base.toString();
        }
        HttpUrl origin = HttpUrl.get(server);
        // Only the scheme, host and port come from the property; the path and query stay. With no
        // port in the property, its scheme's default port is used.
        return base.newBuilder().scheme(origin.scheme()).host(origin.host()).port(origin.port()).build().toString();
    }
}
