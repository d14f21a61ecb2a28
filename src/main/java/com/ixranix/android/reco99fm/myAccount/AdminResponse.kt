/*
 * Gson-mapped admin record; the JSON key _id fills id, and reading a lateinit field that the JSON
 * omitted throws.
 */
package com.ixranix.android.reco99fm.myAccount

import com.ixranix.android.reco99fm.splash.network.login.response.PersonalDataResponse
import com.google.gson.annotations.SerializedName

class AdminResponse  {

    lateinit var type: String

    lateinit var email: String

    @SerializedName("_id")
    lateinit var id: String

    lateinit var userId: String

    var personalData: PersonalDataResponse?=null

}
