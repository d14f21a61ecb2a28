/*
 * Realm-persisted onboarding answer keyed by id and built from a network AnswerResponse; its
 * selection flag is local state only.
 */
package com.ixranix.android.reco99fm.OnBoarding.model

import com.ixranix.android.reco99fm.OnBoarding.model.repository.network.response.AnswerResponse
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class OnBoardingAnswer(
    var title: String? = null,
    var imageUrl: String? = null,
    var isSelected: Boolean? = false,
    @PrimaryKey
    var id: String? = null
): RealmObject(){
    companion object{
        fun parse(answerResponse: AnswerResponse): OnBoardingAnswer{
            // isSelected is always set to false here, so a freshly parsed answer starts
            // unselected.
            return OnBoardingAnswer(answerResponse.title, answerResponse.imageUrl, false, id = answerResponse.id)
        }
    }
}
