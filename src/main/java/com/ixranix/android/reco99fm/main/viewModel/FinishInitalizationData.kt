/*
 * Flags for finishing main-screen initialization. Only shouldShareContent can change later.
 */
package com.ixranix.android.reco99fm.main.viewModel

class FinishInitalizationData(
    val initPagerAndTabs: Boolean,
    val goToPaymentDetails: Boolean
) {
    var shouldShareContent = false
}
