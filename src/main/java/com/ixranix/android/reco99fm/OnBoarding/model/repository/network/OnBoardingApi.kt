/*
 * Retrofit interface: a GET on onBoarding/ fetches the questionnaire, and a PUT on onBoarding/user
 * sends the user's onboarding request and returns a UserResponse, both as Observables.
 */
package com.ixranix.android.reco99fm.OnBoarding.model.repository.network

import com.ixranix.android.reco99fm.OnBoarding.model.repository.network.request.UserOnBoardingRequest
import com.ixranix.android.reco99fm.OnBoarding.model.repository.network.response.OnBoardingResponse
import com.ixranix.android.reco99fm.splash.network.login.response.UserResponse

import io.reactivex.Observable

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PUT

interface OnBoardingApi {

    @GET(OnBoardingApiConstants.ON_BOARDING)
    fun getOnBoarding(): Observable<OnBoardingResponse>

    /**
     * The request object is sent as the HTTP body.
     */
    @PUT(OnBoardingApiConstants.SET_USER)
    fun setUserOnBoarding(@Body request: UserOnBoardingRequest): Observable<UserResponse>
}
