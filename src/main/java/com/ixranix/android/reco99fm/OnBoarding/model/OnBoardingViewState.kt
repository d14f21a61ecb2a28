/*
 * Sealed set of onboarding screen states: loading, success with an optional user, an error
 * wrapping its throwable, or a paging step.
 */
package com.ixranix.android.reco99fm.OnBoarding.model

import com.ixranix.android.reco99fm.login.model.realmObject.User

sealed class OnBoardingViewState {
     object Loading :OnBoardingViewState()
     class Success(val user: User?):OnBoardingViewState()
    data class Error(val error: Throwable): OnBoardingViewState()
    /**
     * isFinal is the one var here, so it can be changed after the state is built.
     */
    class PagingAction(
        val position: Int? = 0, var isFinal: Boolean? = false,
        val question: OnBoardingQuestion? = OnBoardingQuestion(),
        val nickname: String?= "" , val gender: Int? = 0,
        val jumpToLast: Boolean = false):OnBoardingViewState()
}
