/*
 * Builds and posts one notification whose tap opens the app or, for one screen value, a web page.
 * It makes sure the channel exists and picks the launch target by whether the app is in the
 * foreground. It then wraps that target in a TaskStackBuilder pending intent and posts under one
 * fixed id.
 */
package com.ixranix.android.reco99fm.settings

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.RadioEco99fmMain
import com.ixranix.android.reco99fm.general.EcoProApplication
import com.ixranix.android.reco99fm.main.view.activity.MainActivity

object NotificationUtils {

    fun showNotification(context: Context, title: String, body: String, screen: String?) {
        val mNotificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager


        // The same resource string serves as channel id and visible name; on Android O and later
        // the channel is created on each call, and creating it again with an existing id does not
        // add a second channel.
        val CHANNEL_ID: String = context.getString(R.string.eco_notifications_channel)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_HIGH
            val mChannel = NotificationChannel(CHANNEL_ID, CHANNEL_ID, importance)
            mNotificationManager.createNotificationChannel(mChannel)
        }
        val mBuilder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_name)

            .setColor(ContextCompat.getColor(context, R.color.turquoise))
            .setContentTitle(title)
            .setAutoCancel(true)
            .setContentText(body)
        // In the foreground a tap opens MainActivity, otherwise RadioEco99fmMain; either way the
        // screen value goes along as the "screen" extra.
        val appInForeground = EcoProApplication.isAppInForeground
        val resultIntent =
            if (appInForeground) Intent(context, MainActivity::class.java) else Intent(
                context,
                RadioEco99fmMain::class.java
            )
        resultIntent.putExtra("screen", screen)
        val stackBuilder: TaskStackBuilder = TaskStackBuilder.create(context)
        // legalDocument in the foreground opens a fixed web address in one browser package instead
        // of the app; in the background it still opens RadioEco99fmMain with the extra.
        if (screen == "legalDocument") {
            if (appInForeground) {
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://radio.example/legal-document"))
                browserIntent.setPackage("com.android.chrome")
                browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                stackBuilder.addNextIntent(browserIntent)
            } else {
                stackBuilder.addNextIntent(resultIntent)
            }
        } else {
            stackBuilder.addNextIntent(resultIntent)
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent, so a newer
        // notification replaces the extras of the earlier one; FLAG_IMMUTABLE stops other apps
        // from filling in or changing it.
        val resultPendingIntent: PendingIntent? =
            stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        mBuilder.setContentIntent(resultPendingIntent)
        val notification = mBuilder.build()
        // A fixed id means each new notification replaces the one already shown instead of
        // stacking.
        mNotificationManager.notify(1346, notification)
    }
}
