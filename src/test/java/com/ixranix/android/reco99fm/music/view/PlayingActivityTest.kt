package com.ixranix.android.reco99fm.music.view

import android.content.Intent
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import com.airbnb.lottie.LottieAnimationView
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.StubServerRule
import com.ixranix.android.reco99fm.general.extensions.startAudio
import com.ixranix.android.reco99fm.general.utils.EcoPreferences
import com.ixranix.android.reco99fm.liveradio.AudioService
import com.ixranix.android.reco99fm.liveradio.AudioServiceHost
import com.ixranix.android.reco99fm.liveradio.MediaContent
import com.ixranix.android.reco99fm.liveradio.PlayerState
import com.ixranix.android.reco99fm.login.model.repository.UserRepository
import com.ixranix.android.reco99fm.login.view.LogisterActivity
import com.ixranix.android.reco99fm.music.viewmodel.PlayingViewModel
import com.ixranix.android.reco99fm.myMusic.OneTrackMediaContent
import com.ixranix.android.reco99fm.myMusic.PlaylistSongItemResponse
import com.ixranix.android.reco99fm.splash.network.login.request.LogisterRequest
import com.ixranix.android.reco99fm.splash.network.login.response.UserResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Playback as the screens run it: startAudio reaches AudioService, whose player state arrives in a bound
 * PlayingActivity's view model; stop (SettingsActivity's action 4) and likes (action 5) act on the same service.
 */
@RunWith(RobolectricTestRunner::class)
class PlayingActivityTest {

    /** A screen on the playing base, with the base's floating player and the floating like button of main_player_controls. */
    class HostActivity : PlayingActivity<PlayingViewModel>() {
        val resolved = mutableListOf<MediaContent>()
        lateinit var floating: PlayerControlView

        override fun getLayout() = R.layout.main_player_controls
        override fun getViewModelClass() = PlayingViewModel::class.java
        override fun initView() {
            floating = PlayerControlView(this)
            addContentView(floating, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            bindAudioService()
            observePlayingLiveData()
        }

        override fun getControlViews() = listOf(floating)
        override fun getFloatingControlView() = floating
        override fun getPlayerAnimationView(): LottieAnimationView = findViewById(R.id.main_animation_view)
        override fun resolveNewContent(mediaContent: MediaContent, state: PlayerState) {
            resolved += mediaContent
        }

        val viewModel get() = mViewModel
    }

    @get:Rule
    val stub = StubServerRule()
    private val server get() = stub.server
    private lateinit var audio: AudioServiceHost
    private lateinit var activity: HostActivity

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        audio = AudioServiceHost()
        activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        idle()
        // Robolectric lists the binding among the started services.
        shadowOf(app).clearStartedServices()
    }

    @After
    fun tearDown() {
        audio.destroy()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until the condition holds (network answers arrive on it). */
    private fun awaitMain(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
            idle()
        }
    }

    /** Hands the intents the app started AudioService with to the service, as the platform would. */
    private fun deliverServiceIntents(): List<Intent> = audio.deliver().also { idle() }

    private fun playlist(id: String) = OneTrackMediaContent(
        url = "${server.origin()}/media/$id.wav", title = "Playlist $id", type = MediaContent.ContentType.OneTrack,
        imageUrl = null, id = id, playlistName = "Playlist $id",
        songs = listOf(PlaylistSongItemResponse().apply { songName = "First" }, PlaylistSongItemResponse().apply { start = 120 })
    )

    private fun shownContent() = when (val state = activity.viewModel.playerLiveData.value) {
        is PlayerState.Preparing -> state.mediaContent
        is PlayerState.Playing -> state.mediaContent
        is PlayerState.NewContent -> state.mediaContent
        else -> null
    }

    @Test
    fun startAudioPlaysTheListInTheForegroundAndTheScreenShowsItsState() {
        val first = playlist("h1")
        activity.startAudio(arrayListOf(first, playlist("h2")))
        val started = deliverServiceIntents()

        assertEquals(1, started.size)
        val player = audio.service.exoPlayer!!
        assertEquals(listOf(first.url, "${server.origin()}/media/h2.wav"),
            (0 until player.mediaItemCount).map { player.getMediaItemAt(it).playbackProperties!!.uri.toString() })
        assertTrue(player.playWhenReady)
        assertNotNull(shadowOf(audio.service).lastForegroundNotification)

        // The player may already have moved on to the second item (its audio is short).
        assertTrue(activity.viewModel.playerLiveData.value !is PlayerState.Idle)
        assertTrue(shownContent() is OneTrackMediaContent)
        assertSame(first, activity.resolved.first())
        assertEquals("First", first.currentSong?.songName)
        assertTrue(first.songs!![0].isCurrentlyPlaying)
        assertSame(player, activity.floating.player)
        assertEquals(View.VISIBLE, activity.floating.visibility)
    }

    @Test
    fun stopActionStopsPlaybackAndKeepsItForContinueListening() {
        activity.startAudio(arrayListOf(playlist("h1")))
        deliverServiceIntents()

        // As SettingsActivity stops the radio on logout.
        activity.startService(Intent(activity, AudioService::class.java).putExtra("audio_action", 4))
        deliverServiceIntents()

        assertEquals(0, audio.service.exoPlayer!!.mediaItemCount)
        assertTrue(activity.viewModel.playerLiveData.value is PlayerState.Idle)
        assertEquals(View.GONE, activity.floating.visibility)
        assertTrue(shadowOf(audio.service).isStoppedBySelf)
        assertTrue(shadowOf(audio.service).isForegroundStopped)
        assertEquals(MediaContent.ContentType.OneTrack.contentName, EcoPreferences.getInstance().continueListeningType)
        assertEquals("h1", EcoPreferences.getInstance().continueListeningId)
    }

    private fun storeSignedInUser() {
        var response: UserResponse? = null
        UserRepository().logister(LogisterRequest(null, null, null), "device").subscribe { it -> response = it }
        awaitMain { response != null }
        UserRepository().addOrUpdate(response!!)
    }

    private fun awaitServiceIntent() =
        awaitMain { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null }

    /**
     * The floating like sends an anonymous listener to sign up, keeping the content to come back to; a signed-up
     * listener's like goes to the server and the playing content takes it (action 5).
     */
    @Test
    fun likeSendsAnonymousListenersToSignUpAndOthersLikeThePlayingContent() {
        var signedIn = false
        FirebaseAuth.getInstance().signInAnonymously().addOnCompleteListener { signedIn = true }
        awaitMain { signedIn }
        storeSignedInUser()
        val content = playlist("h1")
        activity.startAudio(arrayListOf(content))
        deliverServiceIntents()
        // The screen reads the playlist's liked state from the server and hands it to the player's content.
        awaitServiceIntent()
        deliverServiceIntents()

        activity.findViewById<View>(R.id.exo_like).performClick()
        idle()

        val signUp = shadowOf(activity).nextStartedActivity
        assertEquals(LogisterActivity::class.java.name, signUp.component?.className)
        assertEquals("main", EcoPreferences.getInstance().returnTo)
        assertEquals("h1", EcoPreferences.getInstance().contentToLike)
        assertFalse(content.isLiked)

        val claims = Base64.encodeToString("""{"sub":"g1","email":"listener@example.com"}""".toByteArray(),
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        signedIn = false
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("e30.$claims.", null))
            .addOnCompleteListener { signedIn = true }
        awaitMain { signedIn }
        storeSignedInUser()
        activity.findViewById<View>(R.id.exo_like).performClick()
        awaitServiceIntent()

        val like = deliverServiceIntents().single()
        assertEquals(5, like.getIntExtra("audio_action", 0))
        assertTrue(content.isLiked)
        assertTrue((shownContent() as OneTrackMediaContent).isLiked)
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }
}
