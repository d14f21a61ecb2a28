package com.ixranix.android.reco99fm.payment

/*
Sealed to define a "closed" family of types, so the compiler can verify that
all cases are handled.
 */
sealed class PaymentViewState {

    /**
     * updateView is true when editing an existing payment method rather than adding a new one.
     */
    class Init(val planType: Int, val planPrice: Double, val updateView: Boolean) : PaymentViewState()

    object Loading : PaymentViewState()
    class PaymentEnterSuccess(val shouldEditExpiration: Boolean) : PaymentViewState()
    class Error(val message: String) : PaymentViewState()
}
