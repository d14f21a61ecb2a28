/*
 * Receives broadcasts and writes each incoming intent to the info log under the tag "tester"; the
 * action is then matched by exact string comparison.
 */
package com.ixranix.android.reco99fm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class MyReceiver : BroadcastReceiver(){
    override fun onReceive(context: Context?, intent: Intent) {
        Log.i("tester","broadcast called, ${intent.toString()}")
        // A broadcast with a null action skips the action check entirely.
        intent.action?.run {
            when {
                this == "com.example.ACTION_NAME" -> run {
                }
            }
        }
    }
}
