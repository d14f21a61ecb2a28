/*
 * Request body that groups the user's gender, nickname and each answered question for onboarding
 * submission.
 */
package com.ixranix.android.reco99fm.OnBoarding.model.repository.network.request

class UserOnBoardingRequest {

    var gender:Int = 0
    var nickname: String = ""
    var questions: ArrayList<QuestionAndAnswerIdRequest> = ArrayList()

}
