package com.ixranix.android.reco99fm.liveradio

import android.app.NotificationManager
import android.os.Looper
import com.ixranix.android.reco99fm.StubServerRule
import com.ixranix.android.reco99fm.general.extensions.startAudio
import com.ixranix.android.reco99fm.general.utils.EcoPreferences
import com.ixranix.android.reco99fm.myMusic.OneTrackMediaContent
import com.ixranix.android.reco99fm.myMusic.PlaylistSongItemResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * The actions of AudioService's notification (NotificationCustomReceiver), sent from the notification the service
 * posted while it plays a list started with startAudio.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StillAudioTrack::class])
class AudioServiceNotificationTest {

    @get:Rule
    val stub = StubServerRule()

    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var audio: AudioServiceHost
    private val player get() = audio.player

    /** A playlist on the server's 30-second stream, its songs starting at the given seconds. */
    private fun playlist(id: String, vararg starts: Int) = OneTrackMediaContent(
        url = "${stub.server.origin()}/live_aac", title = id, type = MediaContent.ContentType.OneTrack, imageUrl = null,
        id = id, playlistName = id, songs = starts.map { PlaylistSongItemResponse().apply { start = it } }
    )

    private fun play(vararg playlists: OneTrackMediaContent) {
        app.startAudio(arrayListOf(*playlists))
        audio.deliver()
        // This waits up to 15 s of real time. Between main-looper steps of 50 ms it sleeps 20 ms,
        // giving threads outside the looper time to load the stream.
        val end = System.currentTimeMillis() + 15_000
        while (!player.isPlaying) {
            check(System.currentTimeMillis() < end) { "not playing" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    @Before
    fun playTwoPlaylists() {
        audio = AudioServiceHost()
        // There are two playlists, each with songs at 0, 10 and 20 s.
        play(playlist("p1", 0, 10, 20), playlist("p2", 0, 10, 20))
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun actions() = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(5667343)
        .actions.map { it.title.toString() to it.actionIntent }

    private fun tap(action: String) {
        actions().single { it.first == action }.second.send()
        idle()
    }

    /** Puts the player at [seconds] into the playlist at [window], taps [action], and tells where it is then. */
    private fun tap(action: String, window: Int, seconds: Int): Pair<Int, Long> {
        // The looper idles after the seek, so the service sees the new place before the tap.
        player.seekTo(window, seconds * 1000L)
        idle()
        tap(action)
        // The position is in whole seconds, e.g. 12_400 ms reads as 12.
        return player.currentWindowIndex to player.currentPosition / 1000
    }

    @Test
    fun notificationPausesKeepingThePlaceToContinueAndResumes() {
        assertEquals(listOf("playPrevSong", "rewind", "stop", "fastForward", "playNextSong"), actions().map { it.first })

        // Stop is tapped 12 s into p1, the place the preferences must keep.
        tap("stop", 0, 12)

        assertFalse(player.playWhenReady)
        assertEquals("p1", EcoPreferences.getInstance().continueListeningId)
        assertEquals(12L, EcoPreferences.getInstance().continueListeningPosition / 1000)
        // After stop, the third action turns into play.
        assertEquals("play", actions()[2].first)
        tap("play")
        assertTrue(player.playWhenReady)
    }

    /**
     * Next/previous song move inside a playlist, and to the next/previous playlist past its songs; the 15-second seeks
     * go forward only when a next playlist follows, back only when a previous one comes before.
     */
    @Test
    fun songAndSeekActionsMoveInsideAPlaylistAndBetweenPlaylistsAtItsEdges() {
        // From 5 s, next goes to the song at 10. From 25 s, past the last song at 20, it goes to
        // the next playlist's start.
        assertEquals(0 to 10L, tap("playNextSong", 0, 5))
        assertEquals(1 to 0L, tap("playNextSong", 0, 25))
        // Previous song: more than 3 s into a song restarts it (15 goes to 10). Within 3 s it goes
        // to the song before (12 goes to 0). Within 3 s of a first song at 0, it goes to the
        // previous playlist's start.
        assertEquals(1 to 10L, tap("playPrevSong", 1, 15))
        assertEquals(1 to 0L, tap("playPrevSong", 1, 12))
        assertEquals(0 to 0L, tap("playPrevSong", 1, 2))
        assertEquals(0 to 10L, tap("playPrevSong", 0, 15))

        // The 15-second seeks go 5 to 20 and 20 to 5. In the first playlist rewind does nothing,
        // and in the last fast-forward does nothing.
        assertEquals(0 to 20L, tap("fastForward", 0, 5))
        assertEquals(0 to 20L, tap("rewind", 0, 20))
        assertEquals(1 to 5L, tap("rewind", 1, 20))
        assertEquals(1 to 5L, tap("fastForward", 1, 5))

        // Within 3 seconds of a first song that starts at 5 s: back to the playlist's start.
        play(playlist("p3", 0, 10), playlist("p4", 5, 15))
        assertEquals(1 to 0L, tap("playPrevSong", 1, 7))
    }
}
