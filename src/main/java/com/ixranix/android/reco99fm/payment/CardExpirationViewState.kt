/*
 * Closed set of states the card-expiration dialog switches on exhaustively.
 */
package com.ixranix.android.reco99fm.payment

sealed class CardExpirationViewState {

    object Loading : CardExpirationViewState()

    class Success(val shouldUpdatePaymentDetails: Boolean) : CardExpirationViewState()

    class Error(val message: String) : CardExpirationViewState()
}
