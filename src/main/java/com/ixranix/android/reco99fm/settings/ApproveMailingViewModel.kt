/*
 * Sends the user's email and push consent to the server together with the Firebase instance token,
 * and reports the outcome to ApproveMailingActivity through liveData. The token is fetched first.
 * On success the repository call runs, the returned user is saved locally and Success is posted;
 * any failure posts an Error with resolved text. Subscriptions are kept in disposables and cleared
 * when the view model is cleared.
 */
package com.ixranix.android.reco99fm.settings

import androidx.lifecycle.MutableLiveData
import com.ixranix.android.reco99fm.general.extensions.resolveError
import com.ixranix.android.reco99fm.login.model.repository.UserRepository
import com.ixranix.android.reco99fm.splash.network.login.response.UserResponse
import com.google.firebase.iid.FirebaseInstanceId
import com.zalrafen.infrastructure.mvvm.viewmodel.BaseViewModel
import io.reactivex.SingleObserver
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

class ApproveMailingViewModel: BaseViewModel() {

    val userRepository = UserRepository()
    val disposables = CompositeDisposable()
    val liveData = MutableLiveData<ApprovalViewState>()

    fun setCommunicationsApproval(isMailApproved: Boolean?, isPushApproved: Boolean?) {
        // The approval request waits for the instance token; a successful task with no result
        // sends an empty token.
        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener {
            if (!it.isSuccessful) {
                // A failure without an exception or message gets the general error text, so the
                // activity always shows the error and enables its button again.
                liveData.postValue(ApprovalViewState.Error((it.exception ?: Exception()).resolveError()))
                return@addOnCompleteListener
            }
            userRepository.setCommunicationsApproval(isMailApproved, isPushApproved, it.result?.token ?: "")
                    .subscribe(object : SingleObserver<UserResponse> {
                        override fun onSuccess(t: UserResponse) {
                            userRepository.addOrUpdate(t)
                            // postValue is used because these callbacks are not guaranteed to run
                            // on the main thread.
                            liveData.postValue(ApprovalViewState.Success)
                        }

                        override fun onSubscribe(d: Disposable) {
                            disposables.add(d)
                        }

                        override fun onError(e: Throwable) {
                            liveData.postValue(ApprovalViewState.Error(e.resolveError()))
                        }

                    })
        }

    }

    override fun onCleared() {
        super.onCleared()
        disposables.clear()
    }

}
