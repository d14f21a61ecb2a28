/*
 * Realm entity for one onboarding version and its questions, keyed by version, with parse building
 * an unmanaged instance from a network response.
 */
package com.ixranix.android.reco99fm.OnBoarding.model.repository.local

import com.ixranix.android.reco99fm.OnBoarding.model.OnBoardingQuestion
import com.ixranix.android.reco99fm.OnBoarding.model.repository.network.response.OnBoardingResponse

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * Every constructor parameter has a default, which gives Realm a no-argument constructor.
 */
open class OnBoarding(
    var questions: RealmList<OnBoardingQuestion>? = RealmList(),
    @PrimaryKey
    var version: Int? = 0
) : RealmObject() {


    companion object {
        fun parse(onBoardingResponse: OnBoardingResponse): OnBoarding {
            val questions = RealmList<OnBoardingQuestion>()
            // Converts each response question with OnBoardingQuestion.parse and keeps the response
            // order in the new list.
            onBoardingResponse.questions.mapTo(questions) { OnBoardingQuestion.parse(it) }
            return OnBoarding(questions, onBoardingResponse.version)
        }
    }
}
