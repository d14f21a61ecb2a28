/*
 * Carries one question's id together with the ids of the answers picked for it, inside an
 * onboarding request.
 */
package com.ixranix.android.reco99fm.OnBoarding.model.repository.network.request

class QuestionAndAnswerIdRequest(
        questionId: String?,
        answersIds: ArrayList<String>) {

    var questionId:String? = ""
    var answersIds = ArrayList<String>()

    init {
        this.questionId = questionId
        this.answersIds = answersIds
    }
}
