package com.ixranix.android.reco99fm.OnBoarding.model.repository.network.response

/**
 * An onboarding question; type 0 is single choice, 1 multiple choice.
 */
class QuestionResponse {
    var answers: ArrayList<AnswerResponse> = ArrayList()
    var index: Int? = null
    var title: String? = null
    var type: Int? = 0
    var id: String? = null
}
