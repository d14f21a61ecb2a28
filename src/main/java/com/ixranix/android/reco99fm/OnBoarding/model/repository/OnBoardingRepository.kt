/*
 * Exposes onboarding data by sending the fetch and user-submission calls to
 * OnBoardingApiController and the storage, lookup and answer edits to OnBoardingRealmController.
 * It holds no state of its own; both controllers come from the two overridden factory methods.
 * Network results return as RxJava Singles, while local calls read or write Realm directly.
 */
package com.ixranix.android.reco99fm.OnBoarding.model.repository

import com.ixranix.android.reco99fm.OnBoarding.model.OnBoardingQuestion
import com.ixranix.android.reco99fm.OnBoarding.model.repository.local.OnBoarding
import com.ixranix.android.reco99fm.OnBoarding.model.repository.local.OnBoardingRealmController
import com.ixranix.android.reco99fm.OnBoarding.model.repository.network.OnBoardingApiController
import com.ixranix.android.reco99fm.OnBoarding.model.repository.network.request.UserOnBoardingRequest
import com.ixranix.android.reco99fm.OnBoarding.model.repository.network.response.OnBoardingResponse
import com.ixranix.android.reco99fm.splash.network.login.response.UserResponse
import com.zalrafen.infrastructure.mvvm.model.repository.Repository

import io.reactivex.Single

/**
 * Pairs the network controller with the Realm controller.
 */
class OnBoardingRepository :
    Repository<OnBoardingApiController, OnBoardingRealmController>() {

    override fun getApiController() = OnBoardingApiController()

    override fun getRealmController() = OnBoardingRealmController()

    fun getOnBoarding() = mApiController.getOnBoarding()

    /**
     * Returns the last stored OnBoarding, or null when nothing is stored; the value is a detached
     * copy, so edits to it persist only through addQuestionAnswers.
     */
    val localOnBoarding: OnBoarding? get(){
        val boardings = mRealmController.retrieve()
        return boardings?.lastOrNull()
    }

    /**
     * Replaces rather than merges: save deletes every stored question, answer and OnBoarding
     * before writing this response.
     */
    fun addOrUpdate(onBoardingResponse: OnBoardingResponse) {
        mRealmController.save(onBoardingResponse)
    }

    fun setUserOnBoarding(request: UserOnBoardingRequest): Single<UserResponse> {
        return mApiController.setUserOnBoarding(request)
    }

    fun addQuestionAnswers(question: OnBoardingQuestion?) {
        mRealmController.updateQuestion(question)
    }

    fun clearSelectedAnswers() {
        mRealmController.clearSelectedAnswers()
    }
}
