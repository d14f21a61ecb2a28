/*
 * Request body for a profile edit, filled field by field or through the two constructors. The
 * constructors differ only in whether profilePhoto is passed in or set to an empty string.
 */
package com.ixranix.android.reco99fm.settings.profile

import com.zalrafen.infrastructure.mvvm.model.network.Request
import java.util.Date

open class UserRequest() : Request() {
    var nickname: String = ""
    var dateOfBirth: Date? = null
    var gender: Int = 1
    var profilePhoto: String? = ""
    /**
     * No constructor sets this, so it stays false unless assigned.
     */
    var isFinishedTermsOfUse: Boolean = false
    var isSendNotifications: Boolean = false
    constructor(nickname:String, dateOfBirth:Date?,gender:Int,profilePhoto:String?,isSendNotifications: Boolean) : this() {
        this.nickname = nickname
        this.dateOfBirth = dateOfBirth
        this.gender = gender
        this.profilePhoto = profilePhoto
        this.isSendNotifications = isSendNotifications
    }

    constructor(nickname:String, dateOfBirth:Date?,gender:Int, isSendNotifications: Boolean) : this() {
        this.nickname = nickname
        this.dateOfBirth = dateOfBirth
        this.gender = gender
        this.isSendNotifications = isSendNotifications
        this.profilePhoto = ""
    }
}
