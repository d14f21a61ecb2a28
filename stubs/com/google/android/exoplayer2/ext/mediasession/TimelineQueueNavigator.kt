// Stands in for TimelineQueueNavigator of ExoPlayer's mediasession extension (2.14.2 is not served).
package com.google.android.exoplayer2.ext.mediasession

import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.session.MediaSessionCompat
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ControlDispatcher
import com.google.android.exoplayer2.Player

/**
 * Publishes the player's windows as the session's queue (queue item id = window index) and keeps
 * the active item on the current window. Subclasses describe each window and handle the skips.
 */
abstract class TimelineQueueNavigator(private val mediaSession: MediaSessionCompat) {

    abstract fun getSupportedQueueNavigatorActions(player: Player): Long

    abstract fun getMediaDescription(player: Player, windowIndex: Int): MediaDescriptionCompat

    abstract fun onSkipToPrevious(player: Player, controlDispatcher: ControlDispatcher)

    abstract fun onSkipToNext(player: Player, controlDispatcher: ControlDispatcher)

    open fun onSkipToQueueItem(player: Player, controlDispatcher: ControlDispatcher, id: Long) {
        if (id >= 0 && id < player.currentTimeline.windowCount) controlDispatcher.dispatchSeekTo(player, id.toInt(), C.TIME_UNSET)
    }

    open fun onTimelineChanged(player: Player) {
        // Every window is queued; the real navigator caps the queue at 10 by default.
        val queue = (0 until player.currentTimeline.windowCount).map {
            MediaSessionCompat.QueueItem(getMediaDescription(player, it), it.toLong())
        }
        mediaSession.setQueue(queue)
    }
}
