/*
 * Wraps OnBoardingApi for the repository: each call builds the Retrofit Observable, composes it
 * with applyTransformer and passes it to execute, which returns the Single handed upward. Both
 * methods follow the same path and differ only in endpoint and payload.
 */
package com.ixranix.android.reco99fm.OnBoarding.model.repository.network

import com.ixranix.android.reco99fm.OnBoarding.model.repository.network.request.UserOnBoardingRequest
import com.ixranix.android.reco99fm.OnBoarding.model.repository.network.response.OnBoardingResponse
import com.ixranix.android.reco99fm.general.EcoApiController
import com.ixranix.android.reco99fm.splash.network.login.response.UserResponse

import io.reactivex.Single

class OnBoardingApiController : EcoApiController<OnBoardingApi>() {

    override fun getEndpoint() = OnBoardingApiConstants.ENDPOINT
    /**
     * Supplies the interface class matching the OnBoardingApi type argument.
     */
    override fun getApiClass() = OnBoardingApi::class.java

    fun getOnBoarding(): Single<OnBoardingResponse> {
        return execute(api.getOnBoarding().compose(applyTransformer()))
    }

    fun setUserOnBoarding(request: UserOnBoardingRequest): Single<UserResponse> {
        return execute(api.setUserOnBoarding(request).compose(applyTransformer()))
    }
}
