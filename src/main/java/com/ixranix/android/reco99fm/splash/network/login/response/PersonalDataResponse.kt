package com.ixranix.android.reco99fm.splash.network.login.response

import java.util.Date

class PersonalDataResponse {
    var email: String? = null
    /**
     * Parsed with ApiController's Gson date format.
     */
    var dateOfBirth: Date? = null
    var gender: Int = 0
    var profilePhoto: String? = null
    var nickname: String = ""
}
