/*
 * Drives social sign-in and the loading of start-up data after it, publishing progress as
 * registration view states. logister first fetches the Firebase instance ID token and sends the
 * login request with it. It then stores the returned user and calls init, which loads onboarding
 * content, app config and an optional like together and saves them. Subscriptions from these flows
 * are collected in one composite that is cleared with the ViewModel, and the class also offers
 * sign-out from Firebase and Facebook and pass-through queries on the user repository.
 */
package com.ixranix.android.reco99fm.login.viewModel

import androidx.lifecycle.MutableLiveData
import com.ixranix.android.reco99fm.OnBoarding.model.repository.OnBoardingRepository
import com.ixranix.android.reco99fm.OnBoarding.model.repository.network.response.OnBoardingResponse
import com.ixranix.android.reco99fm.general.utils.EcoPreferences
import com.ixranix.android.reco99fm.login.model.repository.UserRepository
import com.ixranix.android.reco99fm.login.viewModel.viewState.RegistrationViewState
import com.ixranix.android.reco99fm.splash.model.SplashData
import com.ixranix.android.reco99fm.splash.model.repository.LoginRepository
import com.ixranix.android.reco99fm.splash.network.login.ApproveResponse
import com.ixranix.android.reco99fm.splash.network.login.UserApiConstants
import com.ixranix.android.reco99fm.splash.network.login.response.ConfigResponse
import com.ixranix.android.reco99fm.splash.network.login.response.UserResponse
import com.facebook.login.LoginManager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.iid.FirebaseInstanceId
import com.zalrafen.infrastructure.mvvm.viewmodel.BaseViewModel
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.SingleObserver
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function3

class RegistrationViewModel : BaseViewModel() {
    private val userRepository: UserRepository = UserRepository()
    val auth = FirebaseAuth.getInstance()
    val liveData = MutableLiveData<RegistrationViewState>()
    val loginRepository: LoginRepository = LoginRepository()
    val onBoardingRepository = OnBoardingRepository()

    enum class SignInMethod {
        Facebook,
        Google
    }

    /**
     * Observers see Loading and then either Error, or SignInSuccess followed by the Loading and
     * Success or Error states posted by init; contentToLike is passed on to init, where an empty
     * string means no like request.
     */
    fun logister(logisterRequestWrapper: LogisterRequestWrapper, contentToLike: String) {
        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                // A failed instance ID task is reported as an error, and the login request is not
                // sent.
                liveData.postValue(RegistrationViewState.Error(task.exception!!))
                return@addOnCompleteListener
            }

            // Get new Instance ID token
            val token = task.result?.token
            val logisterRequest = logisterRequestWrapper.logisterRequest
            // With a null token no request is made and no state is posted.
            if (token != null) {
                userRepository.logister(logisterRequest, token)
                    .subscribe(object : SingleObserver<UserResponse> {
                        override fun onSuccess(userResponse: UserResponse) {
                            userRepository.addOrUpdate(userResponse)
                            // SignInSuccess is published before init runs, so it comes before
                            // init's Loading state.
                            liveData.value =
                                RegistrationViewState.SignInSuccess(logisterRequestWrapper.signInMethod)
                            init(contentToLike)
                        }

                        override fun onSubscribe(d: Disposable) {
                            disposables.add(d)
                            liveData.postValue(RegistrationViewState.Loading)
                        }

                        override fun onError(e: Throwable) {
                            liveData.postValue(RegistrationViewState.Error(e))
                        }
                    })
            }
        }
    }

    val disposables = CompositeDisposable()

    fun init(likedContentId: String) {
        val boardingConfigurationSingle = onBoardingRepository.getOnBoarding()
        val configSingle = loginRepository.config()
        // An empty id is replaced by an already completed empty response, so the zip waits only
        // for the two network calls.
        val likeContentOrEmptySingle: Single<ApproveResponse> =
            if (likedContentId.isEmpty()) Single.just(ApproveResponse()) else userRepository.like(
                UserApiConstants.TYPE_ONETRACK,
                likedContentId
            )
        // Zip emits once all three sources succeed, and it fails with the first error from any of
        // them, which reaches onError below.
        val zip = Single.zip(
            boardingConfigurationSingle,
            configSingle,
            likeContentOrEmptySingle,
            Function3<OnBoardingResponse, ConfigResponse, ApproveResponse, SplashData> {
                    boarding: OnBoardingResponse,
                    config: ConfigResponse,
                    like: ApproveResponse -> SplashData(boarding, config, null, like)
            })

        zip.subscribe(object : SingleObserver<SplashData> {
            override fun onSuccess(t: SplashData) {
                // Config, program categories and onboarding content are saved before the
                // onboarding version is compared.
                loginRepository.addOrUpdate(t.configResponse)
                loginRepository.saveProgramsCategories(t.configResponse.programsData)
                onBoardingRepository.addOrUpdate(t.onBoardingResponse)
                // A newer onboarding version restarts the questions: with 2 stored and 3 received,
                // the current question is set to 0 and 3 is stored; a null version counts as 0, so
                // nothing is reset and 0 is stored.
                if (EcoPreferences.getInstance().onboardingVersion < (t.onBoardingResponse.version
                        ?: 0)
                ) {
                    EcoPreferences.getInstance().currentOnboardingQuestion = 0
                }
                EcoPreferences.getInstance().onboardingVersion = t.onBoardingResponse.version ?: 0
                liveData.postValue(RegistrationViewState.Success)
            }

            override fun onSubscribe(d: Disposable) {
                liveData.postValue(RegistrationViewState.Loading)
                disposables.add(d)
            }

            override fun onError(e: Throwable) {
                liveData.postValue(RegistrationViewState.Error(e))
            }

        })
    }

    /**
     * Login and registration share the same request path.
     */
    fun login(logisterRequestWrapper: LogisterRequestWrapper, contentToLike: String) {
        logister(logisterRequestWrapper, contentToLike)
    }

    override fun onCleared() {
        super.onCleared()
        // Clearing disposes the subscriptions added by logister and init, so their callbacks stop
        // after the ViewModel is cleared.
        disposables.clear()
    }

    /**
     * Signs out of both Firebase auth and the Facebook login manager.
     */
    fun logOut() {
        auth.signOut()
        LoginManager.getInstance().logOut()
    }

    /**
     * A null result from the repository is treated as not finished.
     */
    fun isFinishedOnBoarding() = userRepository.isFinishedOnBoarding() ?: false

    fun hasSeenApproval() = userRepository.hasSeenApproval()

    fun createIdTokenObservable(): Observable<String> {
        return userRepository.createIdTokenObservable()
    }

    fun like(id: String) {
        userRepository.like(UserApiConstants.TYPE_ONETRACK, id)
            .subscribe(object : SingleObserver<ApproveResponse> {
                override fun onSubscribe(d: Disposable) {
                    disposables
                }

                override fun onSuccess(t: ApproveResponse) {
                }

                override fun onError(e: Throwable) {
                    liveData.postValue(RegistrationViewState.Error(e))
                }
            })
    }
}
