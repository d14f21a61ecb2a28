/*
 * Response that carries the onboarding questions and a version number on top of the base Response
 * fields.
 */
package com.ixranix.android.reco99fm.OnBoarding.model.repository.network.response

import com.zalrafen.infrastructure.mvvm.model.network.Response

class OnBoardingResponse : Response() {

    var questions: ArrayList<QuestionResponse> = ArrayList()
    var version: Int? = 0
}
