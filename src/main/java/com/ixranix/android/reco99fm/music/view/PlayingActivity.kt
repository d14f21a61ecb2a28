package com.ixranix.android.reco99fm.music.view

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.view.View
import com.airbnb.lottie.LottieAnimationView
import com.google.android.exoplayer2.ui.PlayerControlView
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.general.EcoBaseActivity
import com.ixranix.android.reco99fm.general.extensions.getMediaContent
import com.ixranix.android.reco99fm.general.extensions.getPlayer
import com.ixranix.android.reco99fm.general.extensions.toggleCurrentContentLiked
import com.ixranix.android.reco99fm.general.utils.NavigationUtils
import com.ixranix.android.reco99fm.liveradio.AudioService
import com.ixranix.android.reco99fm.liveradio.MediaContent
import com.ixranix.android.reco99fm.liveradio.PlayerState
import com.ixranix.android.reco99fm.music.PlayerAnimationController
import com.ixranix.android.reco99fm.music.viewmodel.PlayingViewModel
import com.ixranix.android.reco99fm.music.viewmodel.PlayingViewState
import com.ixranix.android.reco99fm.myMusic.OneTrackMediaContent

/**
 * Base of the screens with a player: binds AudioService, copies its state into the view model's playerLiveData
 * and shows it on getControlViews(), the floating player and its animation.
 */
abstract class PlayingActivity<VM : PlayingViewModel> : EcoBaseActivity<VM>() {

    /**
     * True only when bindService succeeded. onDestroy unbinds only then, because unbinding a
     * connection that was never bound throws.
     */
    private var bound = false
    /**
     * The ad flag last handed to the view model. A change in it switches the state delivery below
     * from set to post.
     */
    private var adPlaying = false
    private val animationController = PlayerAnimationController()
    /**
     * Id of the last one-track content whose playlist and listen were requested. It isn't cleared
     * by other content: track A, then radio, then track A again requests A only once.
     */
    private var lastFetchedId: String? = null

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            val service = (binder as AudioService.AudioBinder).service
            // Observed with the activity as owner, so updates stop once it is destroyed.
            service.playerState.observe(this@PlayingActivity) { state ->
                val ad = service.isAdPlaying()
                if (ad == adPlaying) {
                    // The ad flag is unchanged, so the state is delivered at once.
                    mViewModel.playerLiveData.value = state
                } else {
                    // The view model posts the ad flag, so the state is posted after it and finds it there.
                    adPlaying = ad
                    mViewModel.setIsAdPlaying(ad)
                    mViewModel.playerLiveData.postValue(state)
                }
            }
            // Called after the observer is in place, so an override already sees states arriving.
            onAudioServiceConnected()
        }

        override fun onServiceDisconnected(name: ComponentName?) {}
    }

    private val downloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = downloadDone()
    }

    /**
     * Null when the screen has none. Every view gets the current player on each state.
     */
    abstract fun getControlViews(): List<PlayerControlView>?

    open fun getFloatingControlView(): PlayerControlView? = null

    /**
     * Null when the screen has no animation; it is handed as is to the animation controller.
     */
    abstract fun getPlayerAnimationView(): LottieAnimationView?

    open fun getPlayerToAnimate(): PlayerControlView? = getFloatingControlView()

    /**
     * Called on every state that has content, after any playlist and listen requests for a new
     * track.
     */
    abstract fun resolveNewContent(mediaContent: MediaContent, state: PlayerState)

    /**
     * False when the screen's own controls take the taps on the player animation.
     */
    open fun handleContentInternally(): Boolean = true

    /**
     * Called on the main thread, once the service's state is being observed.
     */
    open fun onAudioServiceConnected() {}

    /**
     * Called on every download-complete broadcast; the intent is not read here.
     */
    open fun downloadDone() {}

    override fun initView() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered here and unregistered in onDestroy, so the pair spans the activity's life.
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        // Sent by the download manager, another app, so the receiver is exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(downloadReceiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            registerReceiver(downloadReceiver, filter)
        }
    }

    /**
     * The base never calls this; a screen calls it to receive player states.
     */
    fun bindAudioService() {
        bound = bindService(Intent(this, AudioService::class.java), connection, Context.BIND_AUTO_CREATE)
    }

    /**
     * Call once, after onCreate has made the view model. Each call adds another pair of LiveData
     * observers.
     */
    fun observePlayingLiveData() {
        animationController.handleClicksInternally = handleContentInternally()
        lifecycle.addObserver(animationController)
        mViewModel.playerLiveData.observe(this) { state -> showState(state) }
        mViewModel.playingLiveData.observe(this) {
            // A like, or the liked state read from the server, is handed to the player's copy of the content.
            when (it) {
                is PlayingViewState.LikeSuccess -> toggleCurrentContentLiked(it.isLiked, it.id)
                is PlayingViewState.PlaylistFetched -> toggleCurrentContentLiked(it.mediaContent.isLiked, it.mediaContent.id)
                else -> {}
            }
        }
        // Some layouts have no like button. Only one-track content is liked, and only after the
        // sign-up check.
        findViewById<View>(R.id.exo_like)?.setOnClickListener {
            (mViewModel.playerLiveData.getMediaContent() as? OneTrackMediaContent)?.let {
                if (decideCanLike(it)) mViewModel.like(it.id)
            }
        }
    }

    private fun showState(state: PlayerState) {
        val player = mViewModel.playerLiveData.getPlayer()
        // Every control view follows the service's current player.
        getControlViews()?.forEach { it.player = player }
        val mediaContent = mViewModel.playerLiveData.getMediaContent()
        // The floating player is hidden while nothing is loaded.
        getFloatingControlView()?.visibility = if (mediaContent != null) View.VISIBLE else View.GONE
        val toAnimate = getPlayerToAnimate()
        // Reattached only when the player changed, and the old listener is removed first, so the
        // animation never listens twice.
        if (toAnimate != null && animationController.player !== toAnimate.player) {
            animationController.removePlayerListener()
            animationController.attachAnimationToPlayer(this, toAnimate, getPlayerAnimationView())
        }
        // Without content only the views are updated.
        mediaContent ?: return
        // One playlist and listen request per new track. Other content kinds and repeated states
        // of the same track request nothing.
        if (mediaContent is OneTrackMediaContent && mediaContent.id != lastFetchedId) {
            lastFetchedId = mediaContent.id
            mViewModel.getPlaylist(mediaContent.id)
            mViewModel.listen(mediaContent.id)
        }
        resolveNewContent(mediaContent, state)
    }

    fun isCurrentlyPlayingContent(id: String): Boolean =
        (mViewModel.playerLiveData.getMediaContent() as? OneTrackMediaContent)?.id == id

    /**
     * Only signed-up users like: an anonymous user is sent to sign up, with the content to come back to.
     */
    fun decideCanLike(mediaContent: OneTrackMediaContent): Boolean {
        // Signed-up users pass with no navigation.
        if (!mViewModel.mUserRepository.isAnonymous()) return true
        // Where sign-up returns the user. Subclasses of these screens count as them.
        val returnTo = when (this) {
            is PlaylistActivity -> "playlist"
            is OpenPlayerActivity -> "open_player"
            else -> "main"
        }
        NavigationUtils.logister(this, mediaContent.id, returnTo)
        return false
    }

    /**
     * The extension and the member would compile to the same JVM signature,
     * decideCanLike(OneTrackMediaContent), so one needs another JVM name.
     */
    @JvmName("decideCanLikeContent")
    fun OneTrackMediaContent.decideCanLike(): Boolean = decideCanLike(this)

    override fun onDestroy() {
        unregisterReceiver(downloadReceiver)
        // Unbinds only a connection that bindService accepted.
        if (bound) unbindService(connection)
        super.onDestroy()
    }
}
