/*
 * Carries the minimum Android version number, starting at zero until set.
 */
package com.ixranix.android.reco99fm.splash.network.login.response

import com.zalrafen.infrastructure.mvvm.model.network.Response

class VersionsResponse : Response() {
     var minAndroidVersion: Float = 0f
}
