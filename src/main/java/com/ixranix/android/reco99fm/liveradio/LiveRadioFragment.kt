/*
 * Shows the live radio's current programme and song and lets the user start or pause the stream.
 * initView wires three inputs: taps on the animation view, the activity-wide MainViewModel whose
 * PlayerReady state hands over the shared player live data, and this fragment's view model, which
 * reports playback recognized at the live radio server address. Whenever the shared player carries
 * live-radio content it is bound to the control view and animation, and other content unbinds it.
 * runInTabletMode is a hook that subclasses fill, called after each recognized playback is
 * displayed.
 */
package com.ixranix.android.reco99fm.liveradio

import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.general.EcoProBaseFragment
import com.ixranix.android.reco99fm.general.extensions.getMediaContent
import com.ixranix.android.reco99fm.general.extensions.getPlayer
import com.ixranix.android.reco99fm.general.extensions.getSafeValue
import com.ixranix.android.reco99fm.general.extensions.startAudio
import com.ixranix.android.reco99fm.main.viewModel.MainViewModel
import com.ixranix.android.reco99fm.main.viewModel.viewState.MainViewState
import com.ixranix.android.reco99fm.music.PlayerAnimationController
import com.google.android.exoplayer2.SimpleExoPlayer
import com.jakewharton.rxbinding2.view.RxView
import com.zalrafen.infrastructure.mvvm.model.network.ApiController

import io.reactivex.disposables.CompositeDisposable

import kotlinx.android.synthetic.main.live_radio_layout.view.*

open class LiveRadioFragment : EcoProBaseFragment<LiveRadioViewModel>() {

    // Registered as a lifecycle observer in initView; it links the animation view to whichever
    // player is attached.
    val playerAnimationController = PlayerAnimationController()
    // Holds the click subscription until onDestroy clears it.
    val mDisposables = CompositeDisposable()

    override fun getLayout() = R.layout.live_radio_layout

    override fun getViewModelClass() = LiveRadioViewModel::class.java

    override fun getAnalyticsName() = getString(R.string.live_radio_event)

    override fun initView(mRootView: ViewGroup) {
        // Taken from the activity, so this instance is the activity's rather than one per
        // fragment.
        val mainViewModel = ViewModelProviders.of(requireActivity()).get(MainViewModel::class.java)

        lifecycle.addObserver(playerAnimationController)
        // Taps on the animation are decided by the click subscription below instead.
        playerAnimationController.handleClicksInternally = false

        // During an ad the tap toggles the shared player directly; otherwise it goes through
        // handleLiveRadioClick, which checks for recognized playback.
        val liveRadioClick = RxView.clicks(view!!.live_radio_player_animation).subscribe {
            val player = mViewModel.playerLiveData?.getPlayer()

            // While an ad is playing the player is toggled directly
            if (mainViewModel.isAdPlaying().getSafeValue()) {
                // Before any PlayerReady state the player is null, so a tap during an ad does
                // nothing.
                if (player != null) {
                    if (player.isPlaying)
                        player.pause()
                    else
                        player.play()
                }
            } else
                handleLiveRadioClick()
        }

        view!!.live_radio_player_control_view.show()
        // A timeout of zero keeps the controls shown instead of hiding them after a delay.
        view!!.live_radio_player_control_view.showTimeoutMs = 0
        mainViewModel.liveData.observe(viewLifecycleOwner, Observer<MainViewState> {
            when (it) {
                is MainViewState.PlayerReady -> {
                    // Stored so that the click handler can reach the shared player.
                    mViewModel.playerLiveData = it.playerLiveData
                    // Runs on every player state change, so binding follows switches between
                    // live-radio and other content.
                    it.playerLiveData.observe(viewLifecycleOwner, Observer { playerState ->
                        it.playerLiveData.getMediaContent()?.let { mediaContent ->
                            val player = it.playerLiveData.getPlayer()
                            if (player != null)
                                setLiveRadioPlayer(mediaContent, player)
                        }
                    })
                }
            }
        })

        mViewModel.liveData.observe(viewLifecycleOwner, Observer<LiveRadioViewState> {
            @Suppress("LiftReturnOrAssignment")
            when (it) {
                is LiveRadioViewState.PlaybackRecognized -> {
                    displayPlaybackData(it.liveRadioPlayback)
                    // Called after the display is updated, so an override sees the new playback in
                    // liveData.
                    runInTabletMode()
                }
            }
        })

        // Selected TextViews are what marquee ellipsizing scrolls, so long names can move.
        view!!.live_radio_song_name.isSelected = true
        view!!.live_radio_song_artist.isSelected = true
        // The same server address is used later as the stream URL in handleLiveRadioClick.
        mViewModel?.observeCurrentPlayback(ApiController.onServer(getString(R.string.live_radio_url)))

        mDisposables.addAll(
                liveRadioClick
        )
    }

    open fun runInTabletMode() {}

    // Goes through the same path as a real tap on the animation.
    fun performLiveRadioClick() {
        if (view!!.live_radio_player_animation != null) view!!.live_radio_player_animation.performClick()
    }

    // Does nothing until a PlaybackRecognized state with non-null playback exists. With no player
    // or one not set to play, it starts audio from a one-item list; otherwise it pauses by
    // clearing playWhenReady.
    fun handleLiveRadioClick() {
        val value = mViewModel.liveData.value

        if (value is LiveRadioViewState.PlaybackRecognized) {
            val playback = value.liveRadioPlayback

            playback?.let {
                val player = view!!.live_radio_player_control_view.player
                if (player == null || !player.playWhenReady) {
                    val mediaContent = playback.getMediaContent(ApiController.onServer(getString(R.string.live_radio_url)))
                    requireActivity().startAudio(arrayListOf(mediaContent))
                } else
                    view!!.live_radio_player_control_view.player?.playWhenReady = false
            }
        }
    }

    // Binds only when no player is set yet, so repeated state updates don't attach the animation
    // twice.
    private fun setLiveRadioPlayer(mediaContent: MediaContent, player: SimpleExoPlayer) {
        if (mediaContent.type == MediaContent.ContentType.LiveRadio) {
            if (view!!.live_radio_player_control_view.player == null) {
                view!!.live_radio_player_control_view.player = player
                playerAnimationController.attachAnimationToPlayer(requireActivity(), view!!.live_radio_player_control_view, view!!.live_radio_player_animation)
            }
        } else {
            if (view!!.live_radio_player_control_view.player != null) {
                clearPlayerAnimation()
            }
        }
    }

    // Clearing the control view's player last lets the next live-radio content pass the null check
    // in setLiveRadioPlayer and bind again.
    private fun clearPlayerAnimation() {
        view!!.live_radio_player_animation.cancelAnimation()
        view!!.live_radio_player_animation.removeAllAnimatorListeners()
        playerAnimationController.removePlayerListener()
        playerAnimationController.animatePauseToPlay(view!!.live_radio_player_animation)
        view!!.live_radio_player_control_view.player = null
    }

    private fun displayPlaybackData(playback: LiveRadioPlayback?) {
        Glide.with(requireActivity()).load(playback?.image_url)
                .transition(DrawableTransitionOptions.withCrossFade(1200))
                .into(view!!.current_playback_image)

        // A null field renders as "null", so a null playback shows "null null".
        view!!.live_radio_name.text = "${playback?.program_name} ${playback?.broadcaster_name}"

        // INVISIBLE rather than GONE keeps the line's space when a song or artist is missing.
        view!!.live_radio_song_name.visibility = if (playback?.song_name.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE
        view!!.live_radio_song_name.text = playback?.song_name

        view!!.live_radio_song_artist.visibility = if (playback?.artist_name.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE
        view!!.live_radio_song_artist.text = playback?.artist_name
    }

    override fun onDestroy() {
        super.onDestroy()
        mDisposables.clear()
    }
}
