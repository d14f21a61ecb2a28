package com.ixranix.android.reco99fm.auto

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.media.app.NotificationCompat.MediaStyle
import androidx.media.session.MediaButtonReceiver
import com.ixranix.android.reco99fm.R
import java.io.FileNotFoundException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val MODE_READ_ONLY = "r"

/**
 * A class that builds media style notification for  media session
 */
class NotificationBuilder(private val context: Context) {
    private val platformNotificationManager: NotificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    // Action that will skip playback to previous media
    private val skipToPreviousAction = NotificationCompat.Action(
        R.drawable.exo_controls_previous,
        context.getString(R.string.notification_skip_to_previous),
        MediaButtonReceiver.buildMediaButtonPendingIntent(
            context, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
        )
    )

    // Action that will start playback
    private val playAction = NotificationCompat.Action(
        R.drawable.exo_controls_play,
        context.getString(R.string.notification_play),
        MediaButtonReceiver.buildMediaButtonPendingIntent(
            context,
            PlaybackStateCompat.ACTION_PLAY
        )
    )

    // Action that will pause playback
    private val pauseAction = NotificationCompat.Action(
        R.drawable.exo_controls_pause,
        context.getString(R.string.notification_pause),
        MediaButtonReceiver.buildMediaButtonPendingIntent(
            context,
            PlaybackStateCompat.ACTION_PAUSE
        )
    )

    // Action that will skip playback to next media
    private val skipToNextAction = NotificationCompat.Action(
        R.drawable.exo_controls_next,
        context.getString(R.string.notification_skip_to_next),
        MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_SKIP_TO_NEXT)
    )

    // Intent that will be triggered when notification is dismissed
    private val stopPendingIntent: PendingIntent =
        MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_STOP)

    /**
     * Returns Notification styled with [androidx.media.app.NotificationCompat.MediaStyle].
     *
     * @see android.support.v4.media.session.MediaControllerCompat
     * @see android.support.v4.media.session.MediaSessionCompat.Token
     * @see androidx.media.session.MediaButtonReceiver
     * @see androidx.media.app.NotificationCompat.MediaStyle
     */
    suspend fun buildNotification(sessionToken: MediaSessionCompat.Token): Notification {

        // On API 26 and up, a notification posted to a channel that does not exist is not shown,
        // so the channel must exist before build() is called.
        if (shouldCreateNowPlayingChannel()) {
            createNowPlayingChannel()
        }

        // Assumes the session already has metadata and a playback state. Both are dereferenced
        // without null checks.
        val controller = MediaControllerCompat(context, sessionToken)
        val description = controller.metadata.description
        val playbackState = controller.playbackState

        // This channel id must match the id that createNowPlayingChannel registers.
        val builder = NotificationCompat.Builder(context, "audio_channel")

        // Add actions
        var indicesForCompactView = 0

        // When skip-previous is added it takes index 0, so the count becomes 1 and points at the
        // play/pause button that follows. Otherwise index 0 is that button.
        if (playbackState.actions and PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS != 0L) {
            indicesForCompactView++
            builder.addAction(skipToPreviousAction)
        }

        when {
            // Display the pause button while playing or buffering
            playbackState.state == PlaybackStateCompat.STATE_BUFFERING
                    || playbackState.state == PlaybackStateCompat.STATE_PLAYING -> builder.addAction(
                pauseAction
            )
            // Display the play button when play is supported, or when paused and play/pause is supported
            playbackState.actions and PlaybackStateCompat.ACTION_PLAY != 0L
                    || (playbackState.actions and PlaybackStateCompat.ACTION_PLAY_PAUSE != 0L
                    && playbackState.state == PlaybackStateCompat.STATE_PAUSED) -> builder.addAction(
                playAction
            )
        }

        // Skip-next is added last, so it never shifts the index of the play/pause button.
        if (playbackState.actions and PlaybackStateCompat.ACTION_SKIP_TO_NEXT != 0L) {
            builder.addAction(skipToNextAction)
        }

        // Add notification style and intents
        val style = MediaStyle()
            .setCancelButtonIntent(stopPendingIntent)
            .setMediaSession(sessionToken)
            .setShowActionsInCompactView(indicesForCompactView)
            // Add a cancel button
            .setShowCancelButton(true)

        // Artwork is optional. Without an icon URI the notification has no large icon.
        val iconUri = description.iconUri
        // This suspends while the artwork is read on the IO dispatcher.
        val bitmap = if (iconUri == null) null else resolveUriAsBitmap(iconUri)
        return builder
            // Pending intent that is fired when user clicks on notification.
            .setContentIntent(controller.sessionActivity)
            // Text - the media subtitle.
            .setContentText(description.subtitle)
            // Title - usually Song name.
            .setContentTitle(description.title)
            // When user swipes the notification, an intent is fired which can be caught
            // by using a broadcast receiver
            .setDeleteIntent(stopPendingIntent)
            .setLargeIcon(bitmap)
            .setOnlyAlertOnce(true)
            .setSmallIcon(R.drawable.notification_icon)
            .setStyle(style)
            // Make the transport controls visible on the lockscreen
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .build()
    }

    /**
     * Returns true if the "audio_channel" channel needs to be created.
     */
    private fun shouldCreateNowPlayingChannel(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !nowPlayingChannelExists()

    /**
     * Only called after the SDK check in shouldCreateNowPlayingChannel.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun nowPlayingChannelExists() =
        platformNotificationManager.getNotificationChannel("audio_channel") != null

    /**
     * Creating a channel that already exists is a no-op on the platform, but the existence check
     * avoids the call.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNowPlayingChannel() {
        // Default importance combined with setOnlyAlertOnce keeps repeated updates from alerting
        // again.
        val notificationChannel = NotificationChannel(
            "audio_channel",
            "Audio Streaming",
            NotificationManager.IMPORTANCE_DEFAULT
        )

        platformNotificationManager.createNotificationChannel(
            notificationChannel
        )
    }


    /**
     * Returns null when the provider yields no descriptor or the file is missing. Other exceptions
     * propagate to the caller.
     */
    private suspend fun resolveUriAsBitmap(uri: Uri): Bitmap? {
        return withContext(Dispatchers.IO) {
            // Blocking read of the artwork.
            @Suppress("BlockingMethodInNonBlockingContext")
            try {
                val resolver = context.contentResolver

                val parcelFileDescriptor =
                    resolver.openFileDescriptor(uri, MODE_READ_ONLY) ?: return@withContext null

                // If decodeFileDescriptor throws, close() is skipped and the descriptor stays
                // open.
                val fileDescriptor = parcelFileDescriptor.fileDescriptor
                // decodeFileDescriptor returns null for data it cannot decode, and that null
                // becomes a missing large icon.
                val bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor)
                parcelFileDescriptor.close()
                return@withContext bitmap
            } catch (e: FileNotFoundException) {
                return@withContext null
            }
        }
    }
}
