/*
 * Bundles the onboarding, config, user and like responses into one read-only value; the user and
 * like responses may be null, while onboarding and config must be present.
 */
package com.ixranix.android.reco99fm.splash.model

import com.ixranix.android.reco99fm.OnBoarding.model.repository.network.response.OnBoardingResponse
import com.ixranix.android.reco99fm.splash.network.login.ApproveResponse
import com.ixranix.android.reco99fm.splash.network.login.response.ConfigResponse
import com.ixranix.android.reco99fm.splash.network.login.response.UserResponse

class SplashData(
    val onBoardingResponse: OnBoardingResponse,
    val configResponse: ConfigResponse,
    val userResponse: UserResponse?,
    val likeResponse: ApproveResponse?)
