/*
 * Sends the card-expiry notification request and turns its result into CardExpirationViewState
 * values on liveData, carrying the caller's flag through to Success. The request subscription is
 * kept in mDisposables and cleared when the view model is cleared.
 */
package com.ixranix.android.reco99fm.payment

import androidx.lifecycle.MutableLiveData
import com.ixranix.android.reco99fm.general.extensions.resolveError
import com.ixranix.android.reco99fm.login.model.repository.UserRepository
import com.ixranix.android.reco99fm.splash.network.login.response.UserResponse
import com.zalrafen.infrastructure.mvvm.viewmodel.BaseViewModel
import io.reactivex.SingleObserver
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

class CardExpirationViewModel : BaseViewModel() {
    val mUserRepository = UserRepository()
    val liveData = MutableLiveData<CardExpirationViewState>()
    val mDisposables = CompositeDisposable()

    fun cardExpirationNotification(shouldUpdatePaymentDetails: Boolean) {
        mUserRepository
            .expiryNotification()
            .subscribe(object : SingleObserver<UserResponse> {

                // The returned user is saved through the repository before Success is posted, so
                // observers reacting to Success see the updated user.
                override fun onSuccess(t: UserResponse) {
                    mUserRepository.addOrUpdate(t)
                    liveData.postValue(
                        CardExpirationViewState.Success(shouldUpdatePaymentDetails)
                    )
                }

                // onSubscribe runs before any result arrives, so Loading is always posted ahead of
                // Success or Error.
                override fun onSubscribe(d: Disposable) {
                    mDisposables.add(d)
                    // postValue is used because these callbacks may run off the main thread.
                    liveData.postValue(CardExpirationViewState.Loading)
                }

                override fun onError(e: Throwable) {
                    // Only the resolved message is kept; the Throwable is not passed on.
                    liveData.postValue(CardExpirationViewState.Error(e.resolveError()))
                }
            })
    }

    override fun onCleared() {
        super.onCleared()
        mDisposables.clear()
    }

}
