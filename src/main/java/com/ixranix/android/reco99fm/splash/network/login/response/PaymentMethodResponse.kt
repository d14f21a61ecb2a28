/*
 * Describes a stored card. Its strings default to empty instead of null, and its flags default to
 * false.
 */
package com.ixranix.android.reco99fm.splash.network.login.response

class PaymentMethodResponse {
    var cardType: Int = 0
    var cardMask: String = ""
    var cardExpiryDate: String = ""
    var expiryPopup: Boolean = false
    var expireNotification: Boolean = false
}
