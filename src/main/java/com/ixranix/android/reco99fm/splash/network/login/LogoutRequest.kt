/*
 * Request body for logout, carrying the device token, which is empty by default.
 */
package com.ixranix.android.reco99fm.splash.network.login

class LogoutRequest {

    var deviceToken: String = ""


}
