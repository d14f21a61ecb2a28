/*
 * Holds personal data; reading it before assignment throws UninitializedPropertyAccessException.
 */
package com.ixranix.android.reco99fm.myAccount

import com.ixranix.android.reco99fm.splash.network.login.response.PersonalDataResponse

class UserItemResponse {
    lateinit var personalData: PersonalDataResponse
}
