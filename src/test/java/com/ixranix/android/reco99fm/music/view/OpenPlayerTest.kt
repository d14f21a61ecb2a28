/*
 * Launches OpenPlayerActivity, or its tablet subclass, with content in the DIRECT_MEDIA_CONTENT
 * extra. It then checks what the screen shows, what the audio service's player holds, what share
 * and download send out, and how an ad changes the controls. The open helper settles the host
 * while pumping audio.deliver() until the test's condition holds on the current screen. Share taps
 * are read back from host.external. The StillAudioTrack shadow stands under the player's audio
 * output.
 */
package com.ixranix.android.reco99fm.music.view

import android.Manifest
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.google.gson.JsonObject
import com.ixranix.android.reco99fm.AppHost
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.liveradio.AudioServiceHost
import com.ixranix.android.reco99fm.liveradio.MediaContent
import com.ixranix.android.reco99fm.liveradio.StillAudioTrack
import com.ixranix.android.reco99fm.liveradio.TalAviadMediaContent
import com.ixranix.android.reco99fm.music.viewmodel.OpenPlayerViewModel
import com.ixranix.android.reco99fm.music.viewmodel.PlayingViewState
import com.ixranix.android.reco99fm.myMusic.OneTrackMediaContent
import com.ixranix.android.reco99fm.myMusic.PlaylistSongItemResponse
import com.ixranix.android.reco99fm.splash.viewModel.SplashViewModel
import com.ixranix.android.reco99fm.splash.viewModel.viewState.SplashViewState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The full-screen player opened with content to play (as the main screen and links open it): what plays, share, the
 * program download, and the controls locked while an ad plays.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [StillAudioTrack::class])
class OpenPlayerTest {

    @get:Rule
    val host = AppHost()

    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var audio: AudioServiceHost

    @Before
    fun audioService() {
        audio = AudioServiceHost()
    }

    /**
     * Launches the screen, then settles for up to 15 seconds, calling audio.deliver() on each
     * round, until the current screen is a player that meets done. If done never holds, check
     * fails with host.describe() as its message, so a failure shows the screen's state.
     */
    private fun open(type: Class<out OpenPlayerActivity>, content: MediaContent, done: (OpenPlayerActivity) -> Boolean): OpenPlayerActivity {
        host.launch(Intent(app, type).putExtra(OpenPlayerActivity.DIRECT_MEDIA_CONTENT, content))
        host.settle(15_000) { audio.deliver(); it is OpenPlayerActivity && done(it) }
        return (host.current as OpenPlayerActivity).also { check(done(it)) { host.describe() } }
    }

    private fun OpenPlayerActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Waits up to 2 seconds for an outgoing intent and removes it, so a later call sees only newer
     * ones. It requires ACTION_SEND, then parses EXTRA_TEXT as a URI and returns its "link" query
     * parameter, or null if there is none.
     */
    private fun sharedLink(): String? {
        host.settle(2000) { host.external.isNotEmpty() }
        val shared = host.external.removeAt(0)
        assertEquals(Intent.ACTION_SEND, shared.action)
        return Uri.parse(shared.getStringExtra(Intent.EXTRA_TEXT)).getQueryParameter("link")
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun programPlaysWithItsTitlesSharesAndDownloads() {
        val origin = host.server.origin()
        val program = TalAviadMediaContent("$origin/media/ta1.wav", "תוכנית ראשונה 1/2", "טל ואביעד",
            imageUrl = "$origin/image/ta1.png", credit = "צילום: הצוות", downloadUrl = "$origin/media/ta1.wav", id = "ta1")
        // The song name is set after the content loads, so matching it to the program's title is
        // the sign that the screen is ready.
        val player = open(OpenPlayerActivity::class.java, program) { it.text(R.id.song_name) == program.title }

        // The service's player holds exactly one media item, and its URI is the program's url.
        assertEquals(listOf(program.url), (0 until audio.player.mediaItemCount).map { audio.player.getMediaItemAt(it).playbackProperties!!.uri.toString() })
        assertEquals("טל ואביעד", player.text(R.id.artist_name))
        assertEquals("צילום: הצוות", player.text(R.id.image_credit))
        // The image loads asynchronously, so it is waited on before the screenshot.
        host.settle(1000) { player.findViewById<ImageView>(R.id.player_image).drawable != null }
        assertNotNull(player.findViewById<ImageView>(R.id.player_image).drawable)
        host.screenshot("open-player-program")

        player.findViewById<View>(R.id.share).performClick()
        assertEquals("https://radio.example/program/טל_ואביעד/ta1", sharedLink())

        // Storage permissions are granted before the tap, so the download starts without a
        // permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        player.findViewById<View>(R.id.download).performClick()
        host.settle(500)
        // The shadowed DownloadManager records each enqueued request, so the count must be exactly
        // one after a single tap.
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        val request = shadowOf(downloads.getRequest(0))
        assertEquals(Uri.parse(program.downloadUrl), request.uri)
        // a slash in the title stays in the file's name, in the downloads folder
        assertEquals(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "תוכנית ראשונה 1_2.mp3").path,
            request.destination.path)
        // While the download is pending the loading animation stays visible. The completion
        // broadcast below must bring the download button back.
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.loading_animation).visibility)
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        host.settle(200)
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.download).visibility)
    }

    /** On a tablet: a playlist shows its name and song, shares, and an ad locks the controls. */
    @Test
    @Config(qualifiers = "sw600dp-w1024dp-h600dp-land-mdpi")
    fun playlistSharesAndAnAdLocksTheControls() {
        // Anonymous sign-up has to reach InitSuccess before the player opens, so the server
        // already knows a user when the screen loads.
        val splash = SplashViewModel().apply { signUpAnonymously() }
        host.await(splash.liveData) { it is SplashViewState.InitSuccess }
        // Song i starts at 4 × i, so the first song starts at 0 and the second at 4.
        val songs = listOf("לילה שקט" to "טל ירדן", "כביש 90" to "הנוסעים").mapIndexed { i, (song, artist) ->
            PlaylistSongItemResponse().apply { songName = song; artistName = artist; start = 4 * i }
        }
        val playlist = OneTrackMediaContent("${host.server.origin()}/media/h1.wav", "להיטי השבוע", type = MediaContent.ContentType.OneTrack,
            imageUrl = null, songs = songs, id = "h1", playlistName = "להיטי השבוע")
        // The like button is shown once the playlist has loaded, which is the screen's ready state
        // here.
        val player = open(OpenPlayerActivityLite::class.java, playlist) { it.findViewById<View>(R.id.like_content).isShown }

        assertEquals("להיטי השבוע", player.text(R.id.playlist_name_lite))
        assertEquals("לילה שקט", player.text(R.id.song_name_lite))
        assertEquals("טל ירדן", player.text(R.id.artist_name_lite))
        host.screenshot("open-player-playlist-tablet")

        player.findViewById<View>(R.id.share).performClick()
        assertEquals("https://radio.example/playlist/h1", sharedLink())

        // An ad starts: the next state the player publishes (the second song) locks the screen's controls; its end frees them.
        val viewModel = ViewModelProvider(player).get(OpenPlayerViewModel::class.java)
        // Sets the ad flag and then seeks the player to the given second. It waits until
        // exo_play's enabled state is the opposite of the flag, and returns the enabled state of
        // five controls. With 5 seconds the position passes the second song's start of 4, so a new
        // state is published. With 0 it goes back to the first song.
        fun adPlays(ad: Boolean, seconds: Long): List<Boolean> {
            viewModel.setIsAdPlaying(ad)
            host.settle(100)
            audio.player.seekTo(0, seconds * 1000)
            host.settle(1000) { player.findViewById<View>(R.id.exo_play).isEnabled != ad }
            return listOf(R.id.exo_play, R.id.exo_pause, R.id.collapse, R.id.share, R.id.like_content).map { player.findViewById<View>(it).isEnabled }
        }
        assertEquals(List(5) { false }, adPlays(true, 5))
        assertEquals("כביש 90", player.text(R.id.song_name_lite))
        assertEquals(List(5) { true }, adPlays(false, 0))

        // A playlist fetch whose answer can't be read shows as an error, and a later fetch still runs.
        val h1 = host.server.data().getAsJsonArray("playlists").map { it.asJsonObject }.first { it["originalId"].asString == "h1" }
        // The original name is kept so it can be put back before the second fetch.
        val name = h1["nameHe"]
        h1.add("nameHe", JsonObject())
        viewModel.getPlaylist("h1")
        host.await(viewModel.playingLiveData) { it is PlayingViewState.Error }
        // With the name restored and the looper moved a second on, the next fetch must reach
        // PlaylistFetched, so the error left fetching open.
        h1.add("nameHe", name)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        viewModel.getPlaylist("h1")
        host.await(viewModel.playingLiveData) { it is PlayingViewState.PlaylistFetched }
    }
}
