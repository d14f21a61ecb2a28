/*
 * Request body for payment, holding the token, the card expiry date and the card mask.
 */
package com.ixranix.android.reco99fm.splash.network.login

class PaymentRequest{
    var paymentToken : String = ""
    var cardExpiryDate: String = ""
    var cardMask: String = ""
}
