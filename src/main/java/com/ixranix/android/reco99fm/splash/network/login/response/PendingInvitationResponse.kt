/*
 * Holds an invitation's id and the inviting user's name. Both are lateinit.
 */
package com.ixranix.android.reco99fm.splash.network.login.response

class PendingInvitationResponse {
    lateinit var id: String
    lateinit var invitingUserName: String
}
