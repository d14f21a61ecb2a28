package com.ixranix.android.reco99fm.music.view

import android.view.View
import androidx.fragment.app.FragmentActivity
import com.google.android.exoplayer2.ui.PlayerControlView
import com.ixranix.android.reco99fm.Accounts
import com.ixranix.android.reco99fm.MainTabs
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.call
import com.ixranix.android.reco99fm.general.utils.EcoPreferences
import com.ixranix.android.reco99fm.liveradio.StillAudioTrack
import com.ixranix.android.reco99fm.main.view.activity.MainActivity
import com.ixranix.android.reco99fm.myMusic.OneTrackMediaContent
import com.ixranix.android.reco99fm.settings.SettingsActivity
import com.ixranix.android.reco99fm.settings.profile.LogoutDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Playback as a signed-up listener runs it from a playlist's songs screen (PlaylistActivity, on the playing base):
 * startAudio reaches AudioService, whose player the screen's controls take; a like reaches the playing content
 * (action 5); logging out in settings stops playback (action 4).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = [StillAudioTrack::class])
class PlayingActivityTest {
    @get:Rule
    val tabs = MainTabs()

    @Test
    fun playlistScreenPlaysItsListLikesWhatPlaysAndLogoutStopsIt() {
        Accounts(tabs.host).appUser("listener@example.com", "Listener")
        tabs.open()
        val playlist = tabs.openHit(0)
        // The !! fails at once if no AudioService is bound after the songs screen opens, instead
        // of timing out in the awaits below.
        val audio = tabs.service!!
        val controls = playlist.findViewById<PlayerControlView>(R.id.control_view)
        playlist.findViewById<View>(R.id.exo_play).performClick()
        // Each poll calls deliver() before checking, so the condition is read after the service's
        // pending work runs. Both the queue and the controls' player must be set before the
        // asserts.
        tabs.await("playing") { audio.deliver(); audio.player.mediaItemCount > 0 && controls.player != null }

        // this playlist first, played in the foreground, with the screen's controls on the service's player
        assertEquals("${tabs.host.server.origin()}/media/h1.wav", audio.player.getMediaItemAt(0).playbackProperties!!.uri.toString())
        assertTrue(audio.player.playWhenReady)
        assertNotNull(shadowOf(audio.service).lastForegroundNotification)
        assertSame(audio.player, controls.player)

        // the like goes to the server, and the service's playing content takes it
        playlist.findViewById<View>(R.id.like_content).performClick()
        // The like is checked on the service's own playing content, not only on the screen's
        // button.
        tabs.await("like on the playing content") { audio.deliver(); (audio.service.mediaContents.first() as OneTrackMediaContent).isLiked }
        // The server's like list must hold the quoted id, so a like that changed only local state
        // fails here.
        assertTrue(tabs.host.call("GET", "/api/v1/user/like/one_track_playlist").second.contains("\"h1\""))

        // logout stops playback, kept for continue listening
        playlist.onBackPressed()
        tabs.host.awaitScreen(MainActivity::class.java).findViewById<View>(R.id.ivbtn_gear).performClick()
        val settings = tabs.host.awaitScreen(SettingsActivity::class.java) as FragmentActivity
        settings.findViewById<View>(R.id.logout_text).performClick()
        // The dialog must be added under the "show" tag before it is looked up; requireView throws
        // if it is not shown yet.
        tabs.host.settle(300)
        (settings.supportFragmentManager.findFragmentByTag("show") as LogoutDialog).requireView()
            .findViewById<View>(R.id.btn_logout).performClick()
        tabs.await("stop") { audio.deliver(); audio.player.mediaItemCount == 0 }
        // Logout must stop the service itself and take it out of the foreground, not just empty
        // the player.
        assertTrue(shadowOf(audio.service).isStoppedBySelf)
        assertTrue(shadowOf(audio.service).isForegroundStopped)
        // The played playlist's id survives logout, for continue listening.
        assertEquals("h1", EcoPreferences.getInstance().continueListeningId)
    }
}
