/*
 * Supplies the six custom buttons of ExoPlayer's media notification and carries out each one when
 * it is pressed. createCustomActions builds one broadcast-backed action per name. getCustomActions
 * picks which of those names appear, and in what order, for the current player state.
 * onCustomAction then receives the pressed name. Prev and next first try to move between song
 * sections inside the current item's song list from audioService, and move to another playlist
 * item only when the section search says so.
 */
package com.ixranix.android.reco99fm.general.notifications

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.general.extensions.convertMillisecondsToSeconds
import com.ixranix.android.reco99fm.general.extensions.convertSecondsToLongMilliseconds
import com.ixranix.android.reco99fm.general.extensions.getNextSongMilliseconds
import com.ixranix.android.reco99fm.liveradio.AudioService
import com.ixranix.android.reco99fm.liveradio.MediaContent
import com.ixranix.android.reco99fm.myMusic.OneTrackMediaContent
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerNotificationManager

/**
 * audioService supplies the media content list, the ad state and the playing flag; it is read on
 * each action.
 */
class NotificationCustomReceiver(var audioService: AudioService) :
    PlayerNotificationManager.CustomActionReceiver {

    private val FIFTEEN_SECONDS = 15000L

    override fun createCustomActions(
        context: Context,
        instanceId: Int
    ): MutableMap<String, NotificationCompat.Action> {
        // Each action is a broadcast whose Intent action equals its map key and which is limited
        // to this app's package; every action has its own request code from 100 to 105.
        // FLAG_CANCEL_CURRENT replaces an earlier matching PendingIntent, and FLAG_IMMUTABLE stops
        // whoever sends it from changing the Intent.
        val rewindIntent = Intent("rewind").setPackage(context.packageName)
        val rewindPendingIntent = PendingIntent.getBroadcast(
            context,
            100,
            rewindIntent,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val rewindAction = NotificationCompat.Action(
            R.drawable.exo_notification_rewind,
            "rewind",
            rewindPendingIntent
        )

        val fastForwardIntent =
            Intent("fastForward").setPackage(context.packageName)
        val fastForwardPendingIntent = PendingIntent.getBroadcast(
            context,
            103,
            fastForwardIntent,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val fastForwardAction = NotificationCompat.Action(
            R.drawable.exo_notification_fastforward,
            "fastForward",
            fastForwardPendingIntent
        )

        val stopIntent = Intent("stop").setPackage(context.packageName)
        val stopPendingIntent = PendingIntent.getBroadcast(
            context,
            101,
            stopIntent,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val stopAction = NotificationCompat.Action(
            R.drawable.exo_icon_pause,
            "stop",
            stopPendingIntent
        )

        val playIntent = Intent("play").setPackage(context.packageName)
        val playPendingIntent = PendingIntent.getBroadcast(
            context,
            102,
            playIntent,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val playAction = NotificationCompat.Action(
            R.drawable.exo_icon_play,
            "play",
            playPendingIntent
        )

        val nextSongIntent =
            Intent("playNextSong").setPackage(context.packageName)
        val nextSongPendingIntent = PendingIntent.getBroadcast(
            context,
            104,
            nextSongIntent,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val nextSongAction = NotificationCompat.Action(
            R.drawable.exo_icon_next,
            "playNextSong",
            nextSongPendingIntent
        )

        val prevSongIntent =
            Intent("playPrevSong").setPackage(context.packageName)
        val prevSongPendingIntent = PendingIntent.getBroadcast(
            context,
            105,
            prevSongIntent,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val prevSongAction = NotificationCompat.Action(
            R.drawable.exo_icon_previous,
            "playPrevSong",
            prevSongPendingIntent
        )

        // The keys must match the names returned by getCustomActions, since the notification looks
        // actions up by those names.
        return mutableMapOf(
            "playNextSong" to nextSongAction,
            "playPrevSong" to prevSongAction,
            "rewind" to rewindAction,
            "fastForward" to fastForwardAction,
            "play" to playAction,
            "stop" to stopAction
        )
    }

    /**
     * Order is left to right: prev, rewind, toggle, fast forward, next. The toggle is stop while
     * playWhenReady is true and play otherwise, so the button changes with the play state.
     */
    override fun getCustomActions(player: Player): MutableList<String> {
        val actions = mutableListOf<String>()
        actions.add("playPrevSong")
        actions.add("rewind")
        if (player.playWhenReady) {
            actions.add("stop")
        } else {
            actions.add("play")
        }
        actions.add("fastForward")
        actions.add("playNextSong")

        return actions
    }

    override fun onCustomAction(player: Player, action: String, intent: Intent) {
        // mediaContent stays null when audioService has no exoPlayer, and then prev and next do
        // nothing.
        var mediaContent: MediaContent? = null
        audioService.exoPlayer?.let {
            val currentPlayingWindowIndex = it.currentWindowIndex
            mediaContent = audioService.mediaContents[currentPlayingWindowIndex]
        }

        // Read once before any seek, so prev and next search from the position at the moment of
        // the press.
        val currentPosition = player.currentPosition

        when (action) {
            "playPrevSong" -> {
                if (mediaContent is OneTrackMediaContent) {
                    val prevSongMilliseconds = getPrevSongMilliseconds(
                        mediaContent as OneTrackMediaContent,
                        currentPosition
                    )

                    // -1 means no earlier section was found, so it falls back to the player's
                    // previous item, when there is one.
                    if (prevSongMilliseconds != -1L) {
                        player.seekTo(player.currentWindowIndex, prevSongMilliseconds)
                    } else if (player.hasPrevious()) {
                        player.previous()
                    }
                }
            }
            "rewind" -> {
                // Rewind and fast forward act only when the playlist has an item on that side and
                // no ad is playing; each moves the position by 15,000 ms.
                if (player.hasPrevious() && !audioService.isAdPlaying()) {
                    player.seekTo(player.currentPosition - FIFTEEN_SECONDS)
                }
            }
            "play" -> {
                player.playWhenReady = true
                // audioService's playing flag is kept in step with playWhenReady for both play and
                // stop.
                audioService.setPlaying(true)
            }
            "fastForward" -> {
                if (player.hasNext() && !audioService.isAdPlaying()) {
                    player.seekTo(player.currentPosition + FIFTEEN_SECONDS)
                }
            }
            "stop" -> {
                player.playWhenReady = false
                audioService.setPlaying(false)
            }
            "playNextSong" -> {
                if (mediaContent is OneTrackMediaContent) {
                    val nextSongMilliseconds = getNextSongMilliseconds(
                        mediaContent as OneTrackMediaContent,
                        currentPosition
                    )

                    // -1 moves to the player's next item, a positive value seeks within the
                    // current item, and 0 or any other negative value leaves playback as it is.
                    if (nextSongMilliseconds == -1L) {
                        player.next()
                    } else if (nextSongMilliseconds > 0L) {
                        player.seekTo(player.currentWindowIndex, nextSongMilliseconds)
                    }
                }
            }
        }
    }

    /**
     * Works out where prev should seek inside an item made of several songs, each with a start in
     * seconds. -1 means the caller should leave this item. Within 3 seconds of a song's start it
     * returns the song before, and later than that it restarts the current song. A null or empty
     * song list gives -1.
     */
    fun getPrevSongMilliseconds(oneTrackMediaContent: OneTrackMediaContent, currentMilliseconds: Long): Long {
        val currentSeconds = currentMilliseconds.convertMillisecondsToSeconds()
        val songs = oneTrackMediaContent.songs ?: listOf()

        var prevSongMilliseconds = -1L
        songs.forEachIndexed { index, playlistSongItemResponse ->
            when {
                // The first song only decides early exits. It returns -1 within 3 s of the item's
                // start, when there is just one song, or when the first song starts after 6 s and
                // the position is at most 3 s past that start (including before it). Otherwise the
                // loop moves on.
                index == 0 -> {
                    if (currentSeconds <= 3 || songs.size == 1 ||
                        (playlistSongItemResponse.start > 6 && currentSeconds <= playlistSongItemResponse.start + 3)
                    ) {
                        return prevSongMilliseconds
                    }
                }
                // The first song starting after the position means songs[index - 1] is playing,
                // and this branch always returns. With starts 0, 180 and 400: at 182 s, index 2
                // matches 2 s into the song at 180, giving 0; at 250 s it gives the converted
                // start 180.
                currentSeconds < playlistSongItemResponse.start -> {
                    val prevSong = songs[index - 1]
                    if ((currentSeconds - prevSong.start) <= 3) {
                        // At index 1 or 2 the song before is the first one (or none): back to 0.
                        val prevPrevSong = songs[maxOf(index - 2, 0)]
                        prevSongMilliseconds =
                            convertSecondsToLongMilliseconds(prevPrevSong.start)
                        if (index <= 2) {
                            prevSongMilliseconds = 0
                            return prevSongMilliseconds
                        }
                    } else {
                        prevSongMilliseconds = convertSecondsToLongMilliseconds(prevSong.start)
                        // Restarting the first song seeks to 0 rather than to its start.
                        if (index == 1) {
                            prevSongMilliseconds = 0
                            return prevSongMilliseconds
                        }
                    }
                    return prevSongMilliseconds
                }
                // Reached only when the position is at or past the last song's start, since the
                // branch above is checked first; the loop then ends and returns this value.
                index == songs.size - 1 -> {
                    val songStart = songs[index].start
                    if (currentSeconds - songStart <= 3) {
                        val prevSong = songs[index - 1]
                        prevSongMilliseconds = convertSecondsToLongMilliseconds(prevSong.start)
                    } else {
                        prevSongMilliseconds = convertSecondsToLongMilliseconds(songStart)
                    }
                }
            }
        }

        return prevSongMilliseconds
    }
}
