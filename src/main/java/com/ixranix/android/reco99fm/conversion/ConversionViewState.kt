/*
 * Closed set of conversion-screen states: plan list, loading, update and cancel results, payment
 * start with plan type and price, or an error message.
 */
package com.ixranix.android.reco99fm.conversion

sealed class ConversionViewState {
    data class PaymentPlans(val list: ArrayList<PaymentPlan>) : ConversionViewState()
    object Loading : ConversionViewState()
    data class UpdateSuccess(val subscriptionType: Int) : ConversionViewState()
    object CancelSuccess : ConversionViewState()
    data class StartPayment(val planType: Int, val price: Double) : ConversionViewState()
    data class Error(val message: String) : ConversionViewState()
}
