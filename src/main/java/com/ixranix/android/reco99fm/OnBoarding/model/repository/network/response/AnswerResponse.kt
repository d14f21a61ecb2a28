package com.ixranix.android.reco99fm.OnBoarding.model.repository.network.response

class AnswerResponse {
    var title: String? = null
    var imageUrl: String? = null
    var id: String? = null
}
