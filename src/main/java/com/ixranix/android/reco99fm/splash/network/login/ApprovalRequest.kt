/*
 * Request body for setCommunicationsApproval; both flags are nullable and the device token
 * defaults to empty.
 */
package com.ixranix.android.reco99fm.splash.network.login

class ApprovalRequest {
    var pushActive: Boolean? = null

    var emailActive: Boolean? = null

    var deviceToken: String = ""
}
