package com.ixranix.android.reco99fm.OnBoarding.model.repository.network

class OnBoardingApiConstants {

    companion object {
        val ENDPOINT = ""

        const val EMPTY = "onBoarding/"
        /**
         * Resolves to "onBoarding/user".
         */
        const val SET_USER = EMPTY + "user"
    }
}
