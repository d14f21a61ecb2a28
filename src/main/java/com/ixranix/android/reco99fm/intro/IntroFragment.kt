/*
 * One intro page. newInstance packs an animation resource id, an asset folder and two strings into
 * the fragment's arguments, and initView reads them back to set up a looping Lottie view and two
 * text views. The page plays its animation and shows it when it becomes visible to the user, and
 * cancels and hides it when it stops being visible. IntroActivity also starts the first page
 * directly through playAnimation.
 */
package com.ixranix.android.reco99fm.intro

import android.os.Bundle
import android.view.ViewGroup
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieCompositionFactory
import com.airbnb.lottie.LottieDrawable
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.general.EcoProBaseFragment
import android.widget.TextView

class IntroFragment : EcoProBaseFragment<IntroViewModel>() {

    companion object {
        private const val ANIMATION_NAME = "animation_name"
        private const val ASSET_FOLDER = "asset_folder"
        private const val TITLE: String = "title"
        private const val SUB_TITLE: String = "subtitle"
        fun newInstance(animationIdentifier: Int, assetFolder: String, title: String,
                        subtitle: String): IntroFragment {
            val fragment = IntroFragment()
            val bundle = Bundle()
            bundle.putInt(ANIMATION_NAME, animationIdentifier)
            bundle.putString(ASSET_FOLDER, assetFolder)
            bundle.putString(TITLE, title)
            bundle.putString(SUB_TITLE, subtitle)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun getViewModelClass(): Class<IntroViewModel> = IntroViewModel::class.java

    override fun getAnalyticsName(): String = getString(R.string.intro)

    override fun initView(mRootView: ViewGroup) {
        // Without arguments the resource id falls back to 0.
        val animation = arguments?.getInt(ANIMATION_NAME) ?: 0

        val assetFolder = arguments?.getString(ASSET_FOLDER)
        val title = arguments?.getString(TITLE)
        val subtitle = arguments?.getString(SUB_TITLE)

        // Loaded synchronously on the calling thread. A failed load gives a null value.
        val animationComposition = LottieCompositionFactory.fromRawResSync(context, animation).value
        // Image layers are looked up in assets under this path, for example "firstIntro/images/".
        view!!.findViewById<LottieAnimationView>(R.id.animation_view)
            .imageAssetsFolder = assetFolder
        // When loading failed, the view gets no composition but still gets the folder and both
        // texts.
        if (animationComposition != null) {
            view!!.findViewById<LottieAnimationView>(R.id.animation_view)
                .setComposition(animationComposition)
        }

        // INFINITE keeps the animation looping until setUserVisibleHint cancels it.
        view!!.findViewById<LottieAnimationView>(R.id.animation_view).repeatCount = LottieDrawable.INFINITE
        view!!.findViewById<TextView>(R.id.intro_title).text = title
        view!!.findViewById<TextView>(R.id.intro_subtitle).text = subtitle

    }

    fun playAnimation() {
        // Nothing plays if called before the view exists or after it is destroyed.
        val animationView = view?.findViewById<LottieAnimationView>(R.id.animation_view)
        animationView?.playAnimation()
    }

    /**
     * Before the view exists, the let block is skipped entirely. Setting alpha to 0 while the page
     * is not visible hides the stopped animation.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        view?.findViewById<LottieAnimationView>(R.id.animation_view)?.let {
            if (isVisibleToUser) {
                view!!.findViewById<LottieAnimationView>(R.id.animation_view).playAnimation()
                view!!.findViewById<LottieAnimationView>(R.id.animation_view).alpha = 1f
            } else {
                view!!.findViewById<LottieAnimationView>(R.id.animation_view).cancelAnimation()
                view!!.findViewById<LottieAnimationView>(R.id.animation_view).alpha = 0f
            }
        }
    }

    override fun getLayout() = R.layout.intro_fragment_layout
}
