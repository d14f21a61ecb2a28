/*
 * Gson-mapped reply of the family-plan endpoints, carrying the admin, the plan id and the member
 * list.
 */
package com.ixranix.android.reco99fm.splash.network.login

import com.ixranix.android.reco99fm.myAccount.AdminResponse
import com.ixranix.android.reco99fm.myAccount.FamilyMemberResponse
import com.google.gson.annotations.SerializedName
import com.zalrafen.infrastructure.mvvm.model.network.Response

class FamilyPackageResponse : Response() {
    lateinit var admin: AdminResponse
    /**
     * Maps the JSON key _id onto id; reading any lateinit field that the reply left unset throws.
     */
    @SerializedName("_id")
    lateinit var id: String
    lateinit var members: List<FamilyMemberResponse>
}
