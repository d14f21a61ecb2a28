/*
 * Drives MusicService the way a car's media browser does. Before each test, the listener signs up
 * against the stub server, the service is built, its binder is registered for its component, and a
 * MediaBrowserCompat connects to it. The tests browse the catalogue by subscribing to media ids
 * and send commands through a MediaControllerCompat's transport controls. Results are read from
 * the session's playback state, from the ExoPlayer taken out of the service by reflection, and
 * from the notification manager's shadow. The configured shadows carry controller commands to the
 * session and session state back to controllers, and StillAudioTrack keeps play positions where
 * seeks put them.
 */
package com.ixranix.android.reco99fm.auto

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.media.MediaBrowserServiceCompat
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.ixranix.android.reco99fm.StubServerRule
import com.ixranix.android.reco99fm.liveradio.StillAudioTrack
import com.ixranix.android.reco99fm.splash.viewModel.SplashViewModel
import com.ixranix.android.reco99fm.splash.viewModel.viewState.SplashViewState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/**
 * The car's side of auto.MusicService: a media browser binds the manifest's service, browses the catalogue EcoSource
 * builds from the server, and plays through the session's transport controls.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SystemMediaSession::class, SystemMediaSession.SystemMediaController::class, StillAudioTrack::class])
class MusicServiceTest {

    @get:Rule
    val stub = StubServerRule()

    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var service: ServiceController<MusicService>
    private lateinit var browser: MediaBrowserCompat
    private val car by lazy { MediaControllerCompat(app, browser.sessionToken).transportControls }
    /**
     * A new controller on each read: SystemMediaController's constructor copies the session's
     * stored state, so every read sees the latest state without waiting for a posted update.
     */
    private val state get() = MediaControllerCompat(app, browser.sessionToken).playbackState
    /**
     * exoPlayer is a by-lazy property, so its delegate field is read by name, and value returns
     * the player, creating it if needed.
     */
    private val player get() = ReflectionHelpers.getField<Lazy<ExoPlayer>>(service.get(), "exoPlayer\$delegate").value

    /**
     * Unlike StubServerRule.await, each round moves the main looper's clock 50 ms ahead, so
     * delayed posts run too; it fails after 15 s of real time.
     */
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    @Before
    fun carConnects() {
        // The app's first run signed the listener up before a car binds the service.
        val splash = SplashViewModel().apply { signUpAnonymously() }
        stub.await(splash.liveData) { it is SplashViewState.InitSuccess }
        val bind = Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)
        val component = ComponentName(app, MusicService::class.java)
        service = Robolectric.buildService(MusicService::class.java, bind).create()
        // Robolectric does not bind services by itself, so the binder the service returns for the
        // browser interface is registered for its component, and the browser's bind receives it.
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.get().onBind(bind))
        browser = MediaBrowserCompat(app, component, MediaBrowserCompat.ConnectionCallback(), null)
        browser.connect()
        await { browser.isConnected }
    }

    /**
     * Returns the first children list delivered for parentId; a later load would replace items,
     * but only after this call has returned.
     */
    private fun browse(parentId: String): List<MediaBrowserCompat.MediaItem> {
        var items: List<MediaBrowserCompat.MediaItem>? = null
        browser.subscribe(parentId, object : MediaBrowserCompat.SubscriptionCallback() {
            override fun onChildrenLoaded(parentId: String, children: MutableList<MediaBrowserCompat.MediaItem>) {
                items = children
            }
        })
        await { items != null }
        return items!!
    }

    private fun titles(items: List<MediaBrowserCompat.MediaItem>) = items.map { it.description.title.toString() }

    /**
     * The URIs of every item in the player's queue, in queue order.
     */
    private fun uris() = (0 until player.mediaItemCount).map { player.getMediaItemAt(it).playbackProperties!!.uri.toString() }

    private fun awaitPlaying() = await { state?.state == PlaybackStateCompat.STATE_PLAYING }

    /** Playback goes on in the foreground when the car unbinds, pauses when headphones unplug, and ends with the service. */
    @Test
    fun carBrowsesTheCataloguePlaysAnItemWithItsNotificationAndPausesWhenHeadphonesUnplug() {
        assertEquals(listOf("Radio", "Music", "Morning show"), titles(browse(browser.root)))
        assertEquals(listOf("__GENRES__", "__BOAZ_COHEN__", "__SPECIALS__"), browse("__MUSIC__").map { it.mediaId })
        // The expected folder comes straight from the server's data: the playlists whose category
        // is 41, in the server's order.
        val picks = stub.server.data().getAsJsonArray("playlists").map { it.asJsonObject }
            .filter { it["category"].asInt == 41 }
        val boaz = browse("__BOAZ_COHEN__")
        assertEquals(picks.map { it["nameHe"].asString }, titles(boaz))
        assertTrue(boaz.all { it.isPlayable })

        // Playing the second item loads the whole folder as the queue and starts at index 1, which
        // is what the next two assertions check.
        car.playFromMediaId(boaz[1].mediaId!!, null)
        awaitPlaying()

        assertEquals(picks.map { "${stub.server.origin()}/media/${it["originalId"].asString}.wav" }, uris())
        assertEquals(1, player.currentWindowIndex)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The notification is posted some time after playback starts, so it is awaited rather than
        // read at once.
        await { notifications.getNotification(5667342) != null }
        val notification = notifications.getNotification(5667342)
        assertEquals(titles(boaz)[1], notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(listOf("Previous", "Pause", "Next"), notification.actions.map { it.title.toString() })
        assertEquals(5667342, shadowOf(service.get()).lastForegroundNotificationId)
        // Playback is still going, so unbinding must not stop the service or take it out of the
        // foreground.
        service.unbind()
        assertFalse(shadowOf(service.get()).isStoppedBySelf || shadowOf(service.get()).isForegroundStopped)

        // This is the broadcast the platform sends when headphones are unplugged.
        app.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        await { state?.state == PlaybackStateCompat.STATE_PAUSED }
        assertFalse(player.playWhenReady)
        service.destroy()
        // Destroying the service leaves its player idle.
        assertEquals(Player.STATE_IDLE, player.playbackState)
    }

    /**
     * Live radio is the server's stream (the live URL through the server setting) and offers no skips; in a playlist
     * of songs "previous" restarts the playlist from its second song, and moves to the previous playlist from its
     * first seconds; "next" from the last song moves to the next playlist.
     */
    @Test
    fun liveRadioHasNoSkipsAndSkipsMoveBetweenSongsThenPlaylists() {
        car.playFromMediaId(browse("__RADIO__").single().mediaId!!, null)
        awaitPlaying()
        assertEquals(listOf("${stub.server.origin()}/live_aac"), uris())
        val skips = PlaybackStateCompat.ACTION_SKIP_TO_NEXT or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
        // Neither skip action is among the live stream's actions.
        assertEquals(0L, state!!.actions and skips)

        val playlists = browse(browse("__GENRES__").first().mediaId!!)
        car.playFromMediaId(playlists[1].mediaId!!, null)
        // The radio item may still report playing, so the wait also requires playlist index 1 and
        // both skip actions.
        await { player.currentWindowIndex == 1 && state?.state == PlaybackStateCompat.STATE_PLAYING && state!!.actions and skips == skips }

        // Songs of the server's playlists start every 4 seconds.
        fun skip(position: Long, next: Boolean): Pair<Int, Long> {
            // With 4-second songs: from 6 s, inside the second song, previous goes to 0 s of the
            // same playlist; from 5 s, next lands at 8 s, the third song's start; from 1 s,
            // previous moves to playlist 0; from 9 s, inside the third song, next moves to
            // playlist 2.
            player.seekTo(1, position)
            if (next) car.skipToNext() else car.skipToPrevious()
            // A skip always moves the position away from the seek target, so a change in position
            // means the command has taken effect.
            await { player.currentPosition != position }
            return player.currentWindowIndex to player.currentPosition
        }
        assertEquals(1 to 0L, skip(6_000, next = false))
        assertEquals(1 to 8_000L, skip(5_000, next = true))
        assertEquals(0, skip(1_000, next = false).first)
        assertEquals(2, skip(9_000, next = true).first)
    }
}
