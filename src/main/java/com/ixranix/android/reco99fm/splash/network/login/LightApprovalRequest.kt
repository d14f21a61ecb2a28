/*
 * Request body for setCommunicationsApprovalLight, which sends only the device token.
 */
package com.ixranix.android.reco99fm.splash.network.login

class LightApprovalRequest {

    var deviceToken: String = ""
}
