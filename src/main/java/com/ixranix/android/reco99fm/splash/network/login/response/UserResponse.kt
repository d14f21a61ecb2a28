/*
 * Carries a user record: an identifier read from the "_id" JSON key, required personal, payment
 * and metadata parts, and an optional payment method and pending invitation.
 */
package com.ixranix.android.reco99fm.splash.network.login.response

import com.google.gson.annotations.SerializedName
import com.zalrafen.infrastructure.mvvm.model.network.Response

class UserResponse : Response() {

    @SerializedName("_id")
     var id: String=""
    lateinit var  personalData: PersonalDataResponse
    lateinit var  paymentData: PaymentDataResponse
    var paymentMethodData: PaymentMethodResponse?=null
    lateinit var  metaData: MetaDataResponse
    var notificationActive: Boolean = false
    var pendingInvitation:PendingInvitationResponse?=null
}
