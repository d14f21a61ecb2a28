/*
 * Drives the live radio tab on a phone-sized and a tablet-sized screen against the stub server.
 * The song and artist shown must match the server's live document. Starting playback must hand
 * AudioService one list holding only the server's /live_aac stream, and a changed document must
 * update the screen without a second start. AudioServiceHost holds the intents meant for the
 * service: deliver() passes them on and records their media in started, and await() calls it on
 * every settle step so starts are caught while waiting.
 */
package com.ixranix.android.reco99fm.liveradio

import android.view.View
import android.widget.RadioGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.airbnb.lottie.LottieAnimationView
import com.google.android.exoplayer2.ui.PlayerControlView
import com.ixranix.android.reco99fm.AppHost
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.general.utils.EcoPreferences
import com.ixranix.android.reco99fm.main.view.activity.MainActivity
import com.ixranix.android.reco99fm.main.viewModel.MainViewModel
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The live radio tab, phone and tablet: what plays now comes from the live document (Firestore, fed by the server),
 * and the stream is the server's (the live URL through the server setting).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [StillAudioTrack::class])
class LiveRadioTest {

    @get:Rule
    val host = AppHost()

    /**
     * A new host per test; the player checks below go through audio.player.
     */
    private lateinit var audio: AudioServiceHost
    /**
     * Every media item delivered to AudioService in one test, in delivery order; the checks that
     * its size stays 1 show that no second start happened.
     */
    private val started = mutableListOf<MediaContent>()

    @Before
    fun listenerWhoHasSeenTheIntro() {
        audio = AudioServiceHost()
        // Marks the intro as seen, so the launches below reach MainActivity.
        EcoPreferences.getInstance().setSeenIntro(true)
    }

    /** AudioService takes what it is started with; the lists it played are kept in [started]. */
    private fun deliver(): Boolean {
        // Each taken intent adds the list in its media_content extra; an intent without one, or
        // with an extra that is not a list, adds nothing.
        audio.deliver().forEach { intent ->
            @Suppress("UNCHECKED_CAST")
            started += intent.getSerializableExtra("media_content") as? List<MediaContent> ?: emptyList()
        }
        // Always false, so as a settle condition it never ends a wait by itself; it exists to run
        // on every step.
        return false
    }

    /** Runs the app until [done] holds on the main screen. */
    private fun await(done: (MainActivity) -> Boolean) {
        // Because deliver() returns false, the || still evaluates done on every step once the main
        // screen is current, until it holds or the 20_000 limit runs out.
        host.settle(20_000) { deliver() || it is MainActivity && done(it) }
        // settle can return with done still false; this check then fails the test with
        // host.describe() as its message.
        check(done(host.current as MainActivity)) { host.describe() }
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * ViewModelProvider(this) hands back the view model the screen itself uses; the value is null
     * until a player state has been posted.
     */
    private fun MainActivity.playing() = ViewModelProvider(this).get(MainViewModel::class.java).playerLiveData.value

    /** Changes the live document, as the station does when the song changes. */
    private fun liveDocument(song: String, artist: String) {
        // A deep copy, so the server data the tests read stays as it was; only the song and artist
        // differ from the stored document.
        val document = host.server.data().getAsJsonObject("firestore").getAsJsonObject("streamed_content/program").deepCopy()
        document.addProperty("song_name", song)
        document.addProperty("artist_name", artist)
        val body = RequestBody.create(MediaType.get("application/json"), document.toString())
        // execute() blocks until the stub answers, so the document has changed before the wait
        // that follows.
        OkHttpClient().newCall(Request.Builder().url("${host.server.origin()}/stub/firestore/streamed_content/program").put(body).build())
            .execute().close()
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun phoneTabShowsWhatPlaysAndPlaysAndPausesTheStream() {
        host.launch()
        val main = host.awaitScreen(MainActivity::class.java)
        // On the phone the live page is reached by clicking the footer's button at
        // MainActivity.RADIO.
        main.findViewById<View>(R.id.footer).findViewById<RadioGroup>(R.id.radio_group).getChildAt(MainActivity.RADIO).performClick()
        val live = host.server.data().getAsJsonObject("firestore").getAsJsonObject("streamed_content/program")
        await { it.text(R.id.live_radio_song_name).isNotEmpty() }

        // The station line is the program name and the broadcaster name joined by one space.
        assertEquals("${live["program_name"].asString} ${live["broadcaster_name"].asString}", main.text(R.id.live_radio_name))
        assertEquals(live["song_name"].asString, main.text(R.id.live_radio_song_name))
        assertEquals(live["artist_name"].asString, main.text(R.id.live_radio_song_artist))

        val animation = main.findViewById<LottieAnimationView>(R.id.live_radio_player_animation)
        // On the phone, clicking the animation starts playback; the wait needs both a delivered
        // list and controls bound to a player.
        animation.performClick()
        val controls = main.findViewById<PlayerControlView>(R.id.live_radio_player_control_view)
        await { started.isNotEmpty() && controls.player != null }

        // single() fails unless exactly one media item has been delivered so far.
        val stream = started.single() as LiveRadioMediaContent
        assertEquals("${host.server.origin()}/live_aac", stream.url)
        // The player's queue is one item, the stream URL.
        assertEquals(listOf(stream.url), (0 until audio.player.mediaItemCount).map { audio.player.getMediaItemAt(it).playbackProperties!!.uri.toString() })
        assertTrue(audio.player.playWhenReady)
        assertSame(audio.player, controls.player)
        assertNotNull(main.findViewById<android.widget.ImageView>(R.id.current_playback_image).drawable)
        host.screenshot("live-radio-phone")

        // The station's next song: on screen, and the content of the player.
        liveDocument("שיר הבא", "זמרת")
        await { it.text(R.id.live_radio_song_name) == "שיר הבא" }
        // The player's content title takes the form "song - artist", built from the changed
        // document.
        await { it.playing()?.let { state -> (state as? PlayerState.NewContent)?.mediaContent?.title } == "שיר הבא - זמרת" }

        // A second click pauses, and the count check shows that pausing delivers no new list.
        animation.performClick()
        await { !audio.player.playWhenReady }
        assertEquals(1, started.size)
    }

    /** The tablet's live page starts the stream when it knows what plays, and keeps playing when the song changes. */
    @Test
    @Config(qualifiers = "sw600dp-w1024dp-h600dp-land-mdpi")
    fun tabletPageStartsTheStreamAndKeepsItPlayingAcrossSongs() {
        host.launch()
        host.awaitScreen(MainActivity::class.java)
        // On the tablet no click is needed: the stream starts once the page knows what plays.
        await { started.isNotEmpty() && audio.player.isPlaying }
        assertEquals("${host.server.origin()}/live_aac", started.single().url)
        host.screenshot("live-radio-tablet")

        liveDocument("שיר הבא", "זמרת")
        await { it.text(R.id.live_radio_song_name) == "שיר הבא" }
        // Keeps delivering for a while after the change, so a restart, had one been sent, would be
        // counted before the checks.
        host.settle(1500) { deliver() }

        assertTrue(audio.player.playWhenReady)
        assertEquals(1, started.size)
        assertEquals(View.VISIBLE, host.current.findViewById<View>(R.id.live_radio_song_artist).visibility)
    }
}
