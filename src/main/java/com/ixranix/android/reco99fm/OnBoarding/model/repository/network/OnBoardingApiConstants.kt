/*
 * Relative paths for the onboarding API; SET_USER resolves to onBoarding/user.
 */
package com.ixranix.android.reco99fm.OnBoarding.model.repository.network

class OnBoardingApiConstants {

    companion object {
        val ENDPOINT = ""

        const val ON_BOARDING = "onBoarding/"
        const val SET_USER = ON_BOARDING + "user"
    }
}
