/*
 * Wraps Firebase Analytics to log events and set user properties, creating the analytics instance
 * once in init when a usable context is given. When no instance could be obtained, every call does
 * nothing, through the null-safe calls.
 */
package com.ixranix.android.reco99fm.general.helper

import android.content.Context
import android.os.Bundle
import android.util.Log

import com.google.firebase.analytics.FirebaseAnalytics

import org.json.JSONException
import org.json.JSONObject

class EventsManager(val context: Context?) {

    var mFirebaseAnalytics: FirebaseAnalytics? = null

    companion object {
        const val PLAYLIST_ID = "playlist_id"
        const val PROGRAM_ID = "program_id"
    }

    init {
        try {

            if (mFirebaseAnalytics == null && context != null && context.applicationContext != null) {
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(context)
            }
        }
        catch (e: Exception){
            Log.d("contextFail", "unable to retrieve application context")

        }
    }

    fun fireEvent(eventName: String, bundle: Bundle = Bundle()){
        mFirebaseAnalytics?.logEvent(eventName, bundle)
    }


    @Throws(JSONException::class)
    fun setSuperProperties(json: JSONObject) {
        // Each top-level key becomes a user property whose value is that value's toString, so a
        // nested object is sent as its JSON text.
        for(key in json.keys()){
            mFirebaseAnalytics?.setUserProperty(key, json.get(key).toString())
        }
    }


    fun flush() {

    }
}
