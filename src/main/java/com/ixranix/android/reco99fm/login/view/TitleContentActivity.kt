/*
 * Shows a single title-and-content screen, optionally HTML, whose values arrive as intent extras,
 * while keeping the audio player features inherited from PlayingActivity. initView binds the audio
 * service and starts observing playback. It then navigates the nav host to the content screen,
 * with the extras copied into a bundle. When new media content is resolved, the container gets
 * bottom padding once.
 */
package com.ixranix.android.reco99fm.login.view

import android.os.Bundle
import androidx.navigation.fragment.NavHostFragment
import com.airbnb.lottie.LottieAnimationView
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.general.extensions.convertDpToPixel
import com.ixranix.android.reco99fm.liveradio.MediaContent
import com.ixranix.android.reco99fm.liveradio.PlayerState
import com.ixranix.android.reco99fm.music.view.PlayingActivity
import com.ixranix.android.reco99fm.music.viewmodel.PlayingViewModel
import com.google.android.exoplayer2.ui.PlayerControlView
import kotlinx.android.synthetic.main.activity_title_content.*

class TitleContentActivity : PlayingActivity<PlayingViewModel>() {
    override fun getControlViews(): List<PlayerControlView> {
        return listOf(floating_player_view)
    }

    override fun getFloatingControlView(): PlayerControlView = floating_player_view
    override fun getPlayerAnimationView(): LottieAnimationView? = player_animation

    override fun initView() {
        bindAudioService()
        observePlayingLiveData()
        // Missing extras pass a null title and content and IS_HTML false.
        goToTermsOrPrivacy(intent.getStringExtra(TITLE), intent.getStringExtra(CONTENT), intent.getBooleanExtra(IS_HTML, false))
    }

    private fun goToTermsOrPrivacy(title: String?, content: String?, isHtml : Boolean) {
        // Copies the three values under TitleContentFragment's key constants instead of this
        // activity's.
        val bundle = Bundle().apply {
            putString(TitleContentFragment.TITLE, title)
            putString(TitleContentFragment.CONTENT, content)
            putBoolean(TitleContentFragment.IS_HTML, isHtml)
        }
        NavHostFragment.findNavController(supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!).navigate(R.id.action_blank_to_termsAndConditionsFragment, bundle)
    }

    override fun getViewModelClass(): Class<PlayingViewModel> = PlayingViewModel::class.java

    override fun getLayout(): Int = R.layout.activity_title_content

    override fun resolveNewContent(mediaContent: MediaContent, state: PlayerState) {
        // Zero bottom padding means it was never set. The first call sets 100dp converted to
        // pixels, and later calls skip it, whatever mediaContent and state are.
        if (nav_container.paddingBottom == 0) {
            nav_container.setPadding(0, 0, 0, convertDpToPixel(100f).toInt())
        }
    }

    // Extra keys that callers put on the Intent that starts this activity.
    companion object {
        const val TITLE: String = "title"
        const val CONTENT: String = "content"
        const val IS_HTML : String = "is_html"
    }
}
