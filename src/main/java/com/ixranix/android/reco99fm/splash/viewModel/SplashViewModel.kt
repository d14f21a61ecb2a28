/*
 * Drives the splash screen. It waits for the Firebase instance token, then combines the
 * onboarding, config, user and optional like requests into one SplashData, stores the parts in
 * repositories and preferences, and posts a SplashViewState to liveData. init is the central load.
 * logister and signUpAnonymously first register a user through userRepository.logister and then
 * call init, so their successful paths end in the same load. Each Rx subscription posts Loading
 * and joins disposables, which onCleared clears.
 */
package com.ixranix.android.reco99fm.splash.viewModel

import androidx.lifecycle.MutableLiveData
import com.ixranix.android.reco99fm.OnBoarding.model.repository.OnBoardingRepository
import com.ixranix.android.reco99fm.OnBoarding.model.repository.network.response.OnBoardingResponse
import com.ixranix.android.reco99fm.general.utils.EcoPreferences
import com.ixranix.android.reco99fm.login.model.repository.UserRepository
import com.ixranix.android.reco99fm.splash.model.SplashData
import com.ixranix.android.reco99fm.splash.model.repository.LoginRepository
import com.ixranix.android.reco99fm.splash.network.login.ApproveResponse
import com.ixranix.android.reco99fm.splash.network.login.UserApiConstants
import com.ixranix.android.reco99fm.splash.network.login.request.LogisterRequest
import com.ixranix.android.reco99fm.splash.network.login.response.ConfigResponse
import com.ixranix.android.reco99fm.splash.network.login.response.UserResponse
import com.ixranix.android.reco99fm.splash.viewModel.viewState.SplashViewState
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.zalrafen.infrastructure.mvvm.viewmodel.BaseViewModel
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.Observer
import io.reactivex.Single
import io.reactivex.SingleObserver
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function4

class SplashViewModel: BaseViewModel() {

    val loginRepository= LoginRepository()
    val onBoardingRepository= OnBoardingRepository()
    /**
     * State changes are always sent through postValue, which may be called from any thread.
     */
    val liveData = MutableLiveData<SplashViewState>()
    /**
     * Collects each Rx subscription made here so that onCleared can cancel requests still running
     * when the view model is destroyed.
     */
    val disposables = CompositeDisposable()
    val userRepository = UserRepository()
    val auth = FirebaseAuth.getInstance()

    /**
     * Every failure becomes SplashViewState.Error, whether it is thrown while building the chain
     * or emitted by a request.
     */
    fun init(){
        try {
            FirebaseInstanceId.getInstance().instanceId
                .addOnCompleteListener(OnCompleteListener { task: Task<InstanceIdResult> ->
                    try {
                        // If the task failed, reading task.result throws and the inner catch posts
                        // Error. This write must come before the user lookup, which reads the id
                        // back from preferences.
                        EcoPreferences.getInstance().setInstanceId(task.result?.token ?: "")

                        val onBoardingResponse = onBoardingRepository.getOnBoarding()

                        val userResponse = userRepository.getUser(EcoPreferences.getInstance().instanceId)
                        val configResponse = loginRepository.config()
                        val contentToLike = EcoPreferences.getInstance().contentToLike
                        // If there is no content to like, skip the like call.
                        val like = if(contentToLike.isNullOrEmpty())
                            // Single.just emits an empty ApproveResponse at once, so zip keeps
                            // four sources without a network call.
                            Single.just(ApproveResponse())
                        else userRepository.like(UserApiConstants.TYPE_ONETRACK,contentToLike)
                        // zip emits only after all four sources succeed. If any one fails, onError
                        // receives that error and the other results are dropped.
                        Single.zip(
                            onBoardingResponse,
                            configResponse,
                            userResponse,
                            like,
                            Function4 { onBoarding: OnBoardingResponse, config: ConfigResponse, user: UserResponse, likeResponse: ApproveResponse ->
                             SplashData(onBoarding, config, user, likeResponse)
                            }
                        ).subscribe(object : SingleObserver<SplashData> {
                                // Every part is persisted before a view state is chosen.
                                override fun onSuccess(splashData: SplashData) {

                                    loginRepository.addOrUpdate(splashData.configResponse)
                                    onBoardingRepository.addOrUpdate(splashData.onBoardingResponse)
                                    userRepository.addOrUpdate(splashData.userResponse!!)
                                    userRepository.savePendingInvitation(splashData.userResponse)
                                    loginRepository.saveProgramsCategories(splashData.configResponse.programsData)

                                    // Progress restarts at question 0 only when the server's
                                    // onboarding version is higher than the stored one, and a null
                                    // server version counts as 0. For example, stored 2 and server
                                    // 3 resets, while stored 3 and server 3 keeps the current
                                    // question.
                                    if (EcoPreferences.getInstance()
                                            .onboardingVersion < (splashData.onBoardingResponse.version
                                            ?: 0)
                                    ) {
                                        EcoPreferences.getInstance().currentOnboardingQuestion = 0
                                    }
                                    // The stored version is always overwritten, even when it was
                                    // higher, so it mirrors the latest server value.
                                    EcoPreferences.getInstance()
                                        .onboardingVersion = splashData.onBoardingResponse.version
                                        ?: 0

                                    val minAndroidVersion = splashData.configResponse.versions.minAndroidVersion

                                    // The region check runs before the version check, so a blocked
                                    // region shows RegionNotAllowed even when an update would also
                                    // be required.
                                    if (!splashData.configResponse.allowContent) {
                                        liveData.postValue(SplashViewState.RegionNotAllowed)
                                        return
                                    }
                                    // A server minimum up to 148 posts InitSuccess with the
                                    // anonymous flag. For example, 148.0 passes, while 148.5 posts
                                    // ForceUpdate.
                                    liveData.postValue(
                                        if (minAndroidVersion <= 148f)
                                        SplashViewState.InitSuccess(isUserAnonymous())
                                        else SplashViewState.ForceUpdate)
                                }

                                override fun onSubscribe(d: Disposable) {
                                    // Loading is posted at subscription time, before any result
                                    // arrives.
                                    liveData.postValue(SplashViewState.Loading)
                                    disposables.add(d)
                                }

                                override fun onError(e: Throwable) {
                                    liveData.postValue(SplashViewState.Error(e))
                                }
                            })
                    } catch (e: Exception) {
                        // Catches exceptions thrown synchronously inside the listener, such as
                        // reading the result of a failed task.
                        liveData.postValue(SplashViewState.Error(e))
                    }
                })
        } catch (e: Exception) {
            // Catches exceptions thrown while requesting the instance id and registering the
            // listener.
            liveData.postValue(SplashViewState.Error(e))
        }
    }

    /**
     * Registers the user from the request together with the current instance token, then stores
     * the user, posts EmailSuccess and reruns init.
     */
    fun logister(logisterRequest: LogisterRequest){

        FirebaseInstanceId.getInstance().instanceId
            .addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    // fillInStackTrace replaces the exception's stack trace with the current call
                    // stack and returns the same exception, which is then posted.
                    val exception = task.exception!!.fillInStackTrace()
                    liveData.postValue(SplashViewState.Error(exception))
                    return@addOnCompleteListener
                }
                val token = task.result?.token
                // With a null token no request is made and nothing is posted, so the view keeps
                // its previous state.
                if (token != null) {
                    userRepository.logister(logisterRequest,token)
                        .subscribe(object : SingleObserver<UserResponse>{
                            override fun onSuccess(userResponse: UserResponse) {
                                // Set before EmailSuccess is posted and init runs, so it is
                                // already true when either is observed.
                                EcoPreferences.getInstance().setJustFinishedEmailLogin(true)
                                userRepository.addOrUpdate(userResponse)
                                liveData.postValue(SplashViewState.EmailSuccess)
                                // init posts Loading and later a final state right after
                                // EmailSuccess. postValue delivers only the latest pending value,
                                // so an observer may miss EmailSuccess.
                                init()
                            }

                            override fun onSubscribe(d: Disposable) {
                                disposables.add(d)
                                liveData.postValue(SplashViewState.Loading)
                            }

                            override fun onError(e: Throwable) {
                                liveData.postValue(SplashViewState.Error(e))
                            }
                        })
                }
            }
    }

    override fun onCleared() {
        super.onCleared()
        // Disposes every tracked subscription, so results of pending requests are no longer
        // delivered.
        disposables.clear()
    }

    fun isUserExist(): Boolean = userRepository.isUserExist()

    fun isUserAnonymous(): Boolean = userRepository.isAnonymous()

    /**
     * A null answer from the repository is treated as not finished.
     */
    fun isFinishedOnBoarding(): Boolean =  userRepository.isFinishedOnBoarding()?:false

    fun hasSeenApproval(): Boolean = userRepository.hasSeenApproval()

    /**
     * Runs a chain in order: version check, anonymous Firebase sign-in, instance token fetch, then
     * a logister call. The stored user then triggers init.
     */
    fun signUpAnonymously() {
        userRepository.getVersions()
            .filter {
                // Versions up to 148 continue. Otherwise ForceUpdate is posted and filter yields
                // an empty Maybe, so the chain completes without signing in; for example, 150
                // stops here.
                val isNewEnough = it.minAndroidVersion <= 148f
                if (!isNewEnough) liveData.postValue(SplashViewState.ForceUpdate)
                isNewEnough
            }
            .toObservable()
            .flatMap {
                // Wraps the callback-based sign-in in an Observable. It emits at most one user and
                // never signals completion, and a successful sign-in with no current user emits
                // nothing.
                Observable.create<FirebaseUser> { observableEmitter: ObservableEmitter<FirebaseUser> ->
                    auth.signInAnonymously().addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            auth.currentUser?.let { observableEmitter.onNext(it) }
                        } else {
                            task.exception?.let { observableEmitter.onError(it) }

                        }
                    }
                }
            }
            .flatMap {
                Observable.create<String> { observableEmitter: ObservableEmitter<String> ->
                    FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener { task ->
                        if (!task.isSuccessful) {
                            // onError ends the chain and is delivered to the Observer's onError
                            // below.
                            observableEmitter.onError(task.exception!!)
                            return@addOnCompleteListener
                        }
                        // A null token emits nothing, so the chain waits without an error.
                        task.result?.token?.let { observableEmitter.onNext(it) }
                    }
                }
            }
            .flatMap { token: String ->
                val logisterRequest = LogisterRequest(null, null, null)
                // The request is built with all three fields null and sent together with the
                // token.
                userRepository.logister(logisterRequest, token).toObservable()
            }
            .subscribe(object : Observer<UserResponse> {
                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                    liveData.postValue(SplashViewState.Loading)
                }

                // The user is stored first, so init runs after the registration is saved.
                override fun onNext(userResponse: UserResponse) {
                    userRepository.addOrUpdate(userResponse)
                    init()
                }

                override fun onError(e: Throwable) {
                    liveData.postValue(SplashViewState.Error(e))
                }

                // Completion posts nothing. When the version filter ended the chain, ForceUpdate
                // has already been posted.
                override fun onComplete() {

                }
        })
    }
}
