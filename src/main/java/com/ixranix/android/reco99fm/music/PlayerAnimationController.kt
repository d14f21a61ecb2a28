/*
 * Keeps a Lottie play/pause button in step with an ExoPlayer. attachAnimationToPlayer loads three
 * compositions synchronously from raw resources and takes the player from the control view. It
 * then shows the animation for the player's current state and registers a listener that animates
 * only when a shared isPlaying flag changes. Starting playback runs play-to-pause, then switches
 * to an endless pulse if the player still wants to play. removePlayerListener, which also runs on
 * ON_DESTROY, must come after attach because listener is lateinit.
 */
package com.ixranix.android.reco99fm.music

import android.animation.Animator
import android.content.Context
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.LottieCompositionFactory
import com.ixranix.android.reco99fm.R
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerControlView

class PlayerAnimationController : LifecycleObserver {
    /**
     * Assigned only inside attachAnimationToPlayer, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var listener: Player.Listener
    private var pauseToPlay: LottieComposition? = null
    private var playToPause: LottieComposition? = null
    /**
     * Read once during attach, so it must be set before that call to have any effect.
     */
    var handleClicksInternally = true
    var player: SimpleExoPlayer? = null
    private var pulseLoop: LottieComposition? = null


    fun attachAnimationToPlayer(
        context: Context,
        playerControlView: PlayerControlView?,
        animationView: LottieAnimationView?
    ) {

        playToPause = LottieCompositionFactory.fromRawResSync(context, R.raw.play_to_pause).value
        pulseLoop = LottieCompositionFactory.fromRawResSync(context, R.raw.pulse_loop).value
        pauseToPlay = LottieCompositionFactory.fromRawResSync(context, R.raw.pause_to_play).value

        // Captured by both the listener and the click handler, so the two share one view of
        // whether the button shows playing.
        var isPlaying = playerControlView?.player?.playWhenReady ?: false

        // The cast throws if the view holds a Player that is not a SimpleExoPlayer. A null player
        // leaves the listener unregistered and clicks doing nothing.
        player = playerControlView?.player as SimpleExoPlayer?
        player?.let {
            animatePlayerByState(
                player?.playbackState,
                it.playWhenReady,
                animationView
            )
        }

        listener = object : Player.Listener {
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                super.onPlayerStateChanged(playWhenReady, playbackState)
                // Going from paused to ready-and-playing, isPlaying is false, so play-to-pause
                // runs once and the flag becomes true. While buffering with playWhenReady true,
                // the code only logs and the icon stays as it is.
                if (playWhenReady &&  playbackState == Player.STATE_READY) {
                    Log.d("playerAnimationLogs", "playWhenReady and STATE_READY")
                    if (!isPlaying) animatePlayerByState(playbackState, playWhenReady, animationView)
                    isPlaying = true
                } else if (playWhenReady ){
                    Log.d("playerAnimationLogs", "playWhenReady and not STATE_READY")
                } else {
                    Log.d("playerAnimationLogs", "not playWhenReady and not STATE_READY")
                    // Animates only on a real transition, so repeated paused callbacks do not
                    // replay pause-to-play.
                    if (isPlaying) animatePlayerByState(playbackState, playWhenReady, animationView)
                    isPlaying = false
                }
            }
        }

        player?.addListener(listener)
        if (handleClicksInternally && animationView != null) animationView.setOnClickListener {
            // Only flips the player's intent; the icon then changes through the listener, not
            // here.
            player?.apply { playWhenReady = !isPlaying }
        }
    }

    fun animatePlayerByState(
        playbackState: Int?,
        playWhenReady: Boolean,
        animationView: LottieAnimationView?
    ) {
        Log.d("playerAnimationLogs", "animatePlayerByState")
        // Both branches with playWhenReady show play-to-pause, so a buffering player already looks
        // like it is playing.
        if (playbackState == Player.STATE_READY && playWhenReady) {
            animatePlayToPause(animationView)
        } else if (playWhenReady) {
            animatePlayToPause(animationView)
            Log.d("playerAnimationLogs", "playWhenReady and not STATE_READY")
        } else {
            animatePauseToPlay((animationView))
        }
    }

    fun animatePauseToPlay(animationView: LottieAnimationView?) {
        // Resetting the repeat count stops a running pulse loop. If the composition failed to
        // load, the view keeps its previous one.
        animationView?.repeatCount = 0
        pauseToPlay?.let {
            animationView?.setComposition(it)
        }
        animationView?.playAnimation()
    }

    private fun animatePlayToPause(animationView: LottieAnimationView?) {
        animationView?.repeatCount = 0
        playToPause?.let {
            animationView?.setComposition(it)
        }
        // On end, this reads the player's current playWhenReady, so a pause during the transition
        // prevents the pulse from starting.
        animationView?.addAnimatorListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                Log.d("playerAnimationLogs", "onAnimationStart")

            }

            override fun onAnimationEnd(animation: Animator) {
                Log.d("playerAnimationLogs", "onAnimationEnd playWhenReady: ${player?.playWhenReady}")
                player?.apply {
                    if (playWhenReady) {
                        // Switch to the looping pulse once play-to-pause has finished
                        animationView.repeatCount = -1
                        pulseLoop?.let {
                            animationView.setComposition(it)
                        }
                        animationView.removeAllAnimatorListeners()
                        animationView.playAnimation()
                    }
                }
            }

            override fun onAnimationCancel(animation: Animator) {
                Log.d("playerAnimationLogs", "onAnimationCancel")
            }

            override fun onAnimationRepeat(animation: Animator) {
                Log.d("playerAnimationLogs", "onAnimationRepeat")
            }

        })
        animationView?.playAnimation()
    }

    /**
     * Runs only when this object has been added as an observer of a lifecycle.
     */
    @OnLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        removePlayerListener()
    }

    fun removePlayerListener() {
        player?.removeListener(listener)
    }
}
