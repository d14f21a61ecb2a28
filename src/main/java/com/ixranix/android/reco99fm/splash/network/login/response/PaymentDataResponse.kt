/*
 * Holds the subscription code and optional family-package settings. subscription defaults to 0 and
 * settings may be null.
 */
package com.ixranix.android.reco99fm.splash.network.login.response

import com.ixranix.android.reco99fm.splash.network.login.FamilyPackageResponse
import com.zalrafen.infrastructure.mvvm.model.network.Response

class PaymentDataResponse : Response() {
    var subscription: Int = 0
    var settings: FamilyPackageResponse? = null
}
