/*
 * Realm-persisted onboarding question built from a QuestionResponse. parse converts each answer
 * response through OnBoardingAnswer.parse into a new RealmList, then copies index, title, type and
 * id into the question.
 */
package com.ixranix.android.reco99fm.OnBoarding.model

import com.ixranix.android.reco99fm.OnBoarding.model.repository.network.response.QuestionResponse
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class OnBoardingQuestion(
    var answers: RealmList<OnBoardingAnswer>? = RealmList(),
    var index: Int? = null, var title: String? = null,
    var type: Int? = 0,
    @PrimaryKey
    var id: String? = null
) : RealmObject() {
    companion object {
        const val PRIMARY_KEY = "index"
        /**
         * Values for the type field: 0 marks a single-choice question and 1 a multi-choice one, so
         * the field's default of 0 means single-choice.
         */
        val TYPE_SINGLE = 0
        val TYPE_MULTI = 1
        fun parse(onBoardingQuestionResponse: QuestionResponse): OnBoardingQuestion {
            val answerRealmList = RealmList<OnBoardingAnswer>()
            val answerList = onBoardingQuestionResponse.answers
            // Answers keep the response's order, and an empty answer list yields a question with
            // an empty RealmList.
            for (answer in answerList) {
                answerRealmList.add(OnBoardingAnswer.parse(answer))
            }
            return OnBoardingQuestion(
                answerRealmList,
                onBoardingQuestionResponse.index,
                onBoardingQuestionResponse.title,
                onBoardingQuestionResponse.type,
                onBoardingQuestionResponse.id
            )
        }
    }
}
