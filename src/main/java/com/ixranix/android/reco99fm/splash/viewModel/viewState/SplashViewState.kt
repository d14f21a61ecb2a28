/*
 * Splash screen states: singleton outcomes, plus states carrying an anonymity flag, optional media
 * content or a failure.
 */
package com.ixranix.android.reco99fm.splash.viewModel.viewState

import com.ixranix.android.reco99fm.liveradio.MediaContent

sealed class SplashViewState {
    object Loading : SplashViewState()
    object EmailSuccess : SplashViewState()
    object RegionNotAllowed : SplashViewState()
    object ForceUpdate : SplashViewState()
    object Proceed : SplashViewState()
    class InitSuccess(val isAnonymous: Boolean) : SplashViewState()
    class FetchedContent(val content: MediaContent?) : SplashViewState()
    /**
     * As a data class, two Error states are equal when their throwables are equal.
     */
    data class Error(val t: Throwable) : SplashViewState()
}
