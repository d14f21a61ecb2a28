/*
 * Requests an email sign-in link through the user repository and reports the outcome as email
 * login view states on a LiveData. The address passed to sendEmail is kept so that resend can
 * repeat the same request, so sendEmail must run first or resend uses an empty address. On each
 * successful response the address is stored in preferences as the deeplink email before the sent
 * or resent state is published.
 */
package com.ixranix.android.reco99fm.login.viewModel

import androidx.lifecycle.MutableLiveData
import com.ixranix.android.reco99fm.general.extensions.resolveError
import com.ixranix.android.reco99fm.general.utils.EcoPreferences
import com.ixranix.android.reco99fm.login.model.repository.UserRepository
import com.ixranix.android.reco99fm.login.view.EmailLoginViewState
import com.google.firebase.auth.ActionCodeSettings
import com.zalrafen.infrastructure.mvvm.viewmodel.BaseViewModel
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import retrofit2.Response

class LogisterViewModel : BaseViewModel() {

    val mLiveData = MutableLiveData<EmailLoginViewState>()
    var mEmail: String = ""
    val mUserRepository = UserRepository()
    val actionCodeSettings: ActionCodeSettings =
        ActionCodeSettings.newBuilder()
            .setUrl("https://radio-app.example/login")
            .setHandleCodeInApp(true)
            .setDynamicLinkDomain("https://radio-links.example")
            .setIOSBundleId("com.ixranix.Eco99FM")
            .setAndroidPackageName("com.ixranix.android.reco99fm", true, "1")
            .build()

    fun sendEmail(email: String) {
        mEmail = email

        // Because of the safe call, nothing is sent and no state is published when the repository
        // returns null.
        mUserRepository.emailSignIn(email)?.subscribe(object : Observer<Response<Void>> {
            override fun onComplete() {
            }

            override fun onSubscribe(d: Disposable) {
            }

            override fun onNext(t: Response<Void>) {
                EcoPreferences.getInstance().setDeeplinkEmail(mEmail)
                mLiveData.value = EmailLoginViewState.EmailSent
            }

            override fun onError(e: Throwable) {
                // Send and resend report failures with the same EmailSentFails state, which
                // carries the error resolved from the throwable.
                mLiveData.value = EmailLoginViewState.EmailSentFails(e.resolveError())
            }
        })
    }

    fun resend() {
        mUserRepository.emailSignIn(mEmail)?.subscribe(object : Observer<Response<Void>> {
            override fun onComplete() {
            }

            override fun onSubscribe(d: Disposable) {
            }

            override fun onNext(t: Response<Void>) {
                EcoPreferences.getInstance().setDeeplinkEmail(mEmail)
                mLiveData.value = EmailLoginViewState.EmailResent
            }

            override fun onError(e: Throwable) {
                mLiveData.value = EmailLoginViewState.EmailSentFails(e.resolveError())
            }
        })
    }
}
