// Stands in for MediaSessionConnector of ExoPlayer's mediasession extension (2.14.2 is not served).
package com.google.android.exoplayer2.ext.mediasession

import android.net.Uri
import android.os.Bundle
import android.os.ResultReceiver
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ControlDispatcher
import com.google.android.exoplayer2.DefaultControlDispatcher
import com.google.android.exoplayer2.Player

/**
 * Joins a MediaSessionCompat to a Player: the session's transport controls go to the player, the
 * preparer and the queue navigator; the player's state goes to the session as its PlaybackStateCompat,
 * its queue and, when the current item changes, its metadata (from the navigator's description).
 */
class MediaSessionConnector(private val mediaSession: MediaSessionCompat) {

    interface PlaybackPreparer {
        fun getSupportedPrepareActions(): Long
        fun onPrepare(playWhenReady: Boolean)
        fun onPrepareFromMediaId(mediaId: String, playWhenReady: Boolean, extras: Bundle?)
        fun onPrepareFromSearch(query: String, playWhenReady: Boolean, extras: Bundle?)
        fun onPrepareFromUri(uri: Uri, playWhenReady: Boolean, extras: Bundle?)
        fun onCommand(player: Player, controlDispatcher: ControlDispatcher, command: String, extras: Bundle?, cb: ResultReceiver?): Boolean
    }

    private val controlDispatcher: ControlDispatcher = DefaultControlDispatcher()
    private var player: Player? = null
    private var preparer: PlaybackPreparer? = null
    private var navigator: TimelineQueueNavigator? = null

    private val listener = object : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) {
            if (events.contains(Player.EVENT_TIMELINE_CHANGED)) navigator?.onTimelineChanged(player)
            if (events.contains(Player.EVENT_MEDIA_ITEM_TRANSITION)) publishMetadata()
            publishState()
        }
    }

    init {
        mediaSession.setCallback(SessionCallback())
        publishState()
    }

    fun setPlayer(player: Player?) {
        this.player?.removeListener(listener)
        this.player = player
        player?.addListener(listener)
        player?.let { navigator?.onTimelineChanged(it) }
        publishMetadata()
        publishState()
    }

    fun setPlaybackPreparer(preparer: PlaybackPreparer?) {
        this.preparer = preparer
        publishState()
    }

    fun setQueueNavigator(navigator: TimelineQueueNavigator?) {
        this.navigator = navigator
        publishState()
    }

    private fun publishState() {
        val player = player
        val builder = PlaybackStateCompat.Builder()
        if (player == null) {
            mediaSession.setPlaybackState(builder.setState(PlaybackStateCompat.STATE_NONE, 0, 0f).build())
            return
        }
        val error = player.playerError
        val state = when {
            error != null -> PlaybackStateCompat.STATE_ERROR
            player.playbackState == Player.STATE_IDLE -> PlaybackStateCompat.STATE_NONE
            player.playbackState == Player.STATE_ENDED -> PlaybackStateCompat.STATE_STOPPED
            !player.playWhenReady -> PlaybackStateCompat.STATE_PAUSED
            player.playbackState == Player.STATE_BUFFERING -> PlaybackStateCompat.STATE_BUFFERING
            else -> PlaybackStateCompat.STATE_PLAYING
        }
        if (error != null) builder.setErrorMessage(PlaybackStateCompat.ERROR_CODE_UNKNOWN_ERROR, error.message)
        val speed = if (state == PlaybackStateCompat.STATE_PLAYING) player.playbackParameters.speed else 0f
        mediaSession.setPlaybackState(
            builder.setState(state, player.currentPosition, speed)
                .setBufferedPosition(player.bufferedPosition)
                .setActions(actions(player))
                .setActiveQueueItemId(if (navigator != null) player.currentWindowIndex.toLong() else MediaSessionCompat.QueueItem.UNKNOWN_ID.toLong())
                .build()
        )
    }

    private fun actions(player: Player): Long {
        // Repeat and shuffle are not among the base actions here, and a seekable window adds only
        // seek-to; the library's connector also offers repeat and shuffle modes, fast-forward and
        // rewind.
        var actions = PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_PLAY or
                PlaybackStateCompat.ACTION_PAUSE or PlaybackStateCompat.ACTION_STOP
        if (player.isCurrentWindowSeekable) actions = actions or PlaybackStateCompat.ACTION_SEEK_TO
        navigator?.let { actions = actions or it.getSupportedQueueNavigatorActions(player) }
        // Only prepare, prepare-from-media-id and play-from-media-id pass this mask, and
        // SessionCallback overrides no search, URI or custom-command callbacks, so
        // onPrepareFromSearch, onPrepareFromUri and onCommand are never called in this stub; the
        // library's connector routes search and URI requests and custom commands to the preparer
        // as well.
        preparer?.let { actions = actions or (it.getSupportedPrepareActions() and PREPARE_ACTIONS) }
        return actions
    }

    private fun publishMetadata() {
        val player = player ?: return
        val navigator = navigator ?: return
        if (player.currentTimeline.isEmpty) return
        val description = navigator.getMediaDescription(player, player.currentWindowIndex)
        val builder = MediaMetadataCompat.Builder()
            .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, description.title)
            .putText(MediaMetadataCompat.METADATA_KEY_TITLE, description.title)
            .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, description.subtitle)
            .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, description.description)
            .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, description.mediaId)
        description.iconUri?.let { builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, it.toString()) }
        description.mediaUri?.let { builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, it.toString()) }
        if (player.duration != C.TIME_UNSET) builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, player.duration)
        mediaSession.setMetadata(builder.build())
    }

    private inner class SessionCallback : MediaSessionCompat.Callback() {
        private fun prepares(action: Long) = preparer?.takeIf { it.getSupportedPrepareActions() and action != 0L }

        override fun onPlay() {
            val player = player ?: return
            if (player.playbackState == Player.STATE_IDLE) {
                val preparer = prepares(PlaybackStateCompat.ACTION_PREPARE)
                if (preparer != null) preparer.onPrepare(true) else controlDispatcher.dispatchPrepare(player)
            } else if (player.playbackState == Player.STATE_ENDED) {
                controlDispatcher.dispatchSeekTo(player, player.currentWindowIndex, C.TIME_UNSET)
            }
            controlDispatcher.dispatchSetPlayWhenReady(player, true)
        }

        override fun onPause() {
            player?.let { controlDispatcher.dispatchSetPlayWhenReady(it, false) }
        }

        override fun onStop() {
            player?.let { controlDispatcher.dispatchStop(it, false) }
        }

        override fun onSeekTo(pos: Long) {
            player?.let { controlDispatcher.dispatchSeekTo(it, it.currentWindowIndex, pos) }
        }

        override fun onSkipToNext() {
            val player = player ?: return
            navigator?.onSkipToNext(player, controlDispatcher)
        }

        override fun onSkipToPrevious() {
            val player = player ?: return
            navigator?.onSkipToPrevious(player, controlDispatcher)
        }

        override fun onSkipToQueueItem(id: Long) {
            val player = player ?: return
            navigator?.onSkipToQueueItem(player, controlDispatcher, id)
        }

        override fun onPrepare() {
            prepares(PlaybackStateCompat.ACTION_PREPARE)?.onPrepare(false)
        }

        override fun onPrepareFromMediaId(mediaId: String, extras: Bundle?) {
            prepares(PlaybackStateCompat.ACTION_PREPARE_FROM_MEDIA_ID)?.onPrepareFromMediaId(mediaId, false, extras)
        }

        override fun onPlayFromMediaId(mediaId: String, extras: Bundle?) {
            prepares(PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID)?.onPrepareFromMediaId(mediaId, true, extras)
        }
    }

    private companion object {
        const val PREPARE_ACTIONS = PlaybackStateCompat.ACTION_PREPARE or PlaybackStateCompat.ACTION_PREPARE_FROM_MEDIA_ID or
                PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
    }
}
