/*
 * Holds one family member as parsed by Gson; the JSON "_id" key fills id, and only user may be
 * null.
 */
package com.ixranix.android.reco99fm.myAccount

import com.google.gson.annotations.SerializedName

class FamilyMemberResponse {

    @SerializedName("_id")
    lateinit var id : String
    lateinit var type : String
    var user : UserItemResponse ?= null
    lateinit var email : String
    lateinit var userId : String

}
