/*
 * Adds four headers to every outgoing OkHttp request before passing it on: a bearer token read
 * from EcoPreferences at request time, a fixed app version, the platform name and the device's
 * timezone offset.
 */
package com.ixranix.android.reco99fm.general.network

import com.ixranix.android.reco99fm.general.utils.EcoPreferences
import okhttp3.Interceptor
import okhttp3.Response
import java.util.TimeZone
import java.util.concurrent.TimeUnit

class EcoProInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()

        // The timezone value is the default zone's rawOffset converted to minutes, without
        // daylight saving; a zone 2 hours ahead gives 7,200,000 ms, sent as "120".
        val request = original
            .newBuilder()
            .addHeader(
                "Authorization", "Bearer ${EcoPreferences.getInstance().idToken}"
            )
            .addHeader("x-99-app-version", "148")
            .addHeader("x-99-platform", "android")
            .addHeader(
                "x-99-app-timezone",
                (TimeUnit.MINUTES.convert(
                    TimeZone.getDefault().rawOffset.toLong(), TimeUnit.MILLISECONDS
                ).toString())
            )
            .build()

        return chain.proceed(request)
    }
}
