/*
 * Sends the card details to UserRepository.payment and turns the result into PaymentViewState
 * values on liveData. It posts Loading when the call is subscribed to. A successful response is
 * saved as the user first, and PaymentEnterSuccess is posted after that. Any failure is posted as
 * an Error holding the message from resolveError.
 */
package com.ixranix.android.reco99fm.payment

import androidx.lifecycle.MutableLiveData
import com.ixranix.android.reco99fm.general.extensions.resolveError
import com.ixranix.android.reco99fm.login.model.repository.UserRepository
import com.ixranix.android.reco99fm.splash.network.login.response.UserResponse
import com.zalrafen.infrastructure.mvvm.viewmodel.BaseViewModel
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import retrofit2.HttpException

class PaymentViewModel : BaseViewModel() {

    val mUserRepository = UserRepository()
    val liveData = MutableLiveData<PaymentViewState>()

    fun performPayment(
        cardHolderName: String,
        israeliId: String,
        cardNumber: String,
        cardCvv: String,
        cardExpiration: String
    ) {
        // Because of the safe call, nothing is subscribed and no state is posted if payment
        // returns null.
        mUserRepository.payment(cardHolderName, israeliId, cardNumber, cardCvv, cardExpiration)
            ?.subscribe(object : Observer<UserResponse> {
                override fun onSubscribe(d: Disposable) {
                    liveData.postValue(PaymentViewState.Loading)
                }

                override fun onNext(t: UserResponse) {
                    // The response is saved through the repository before success is posted, so
                    // anything that reads the current user after the success state sees the new
                    // data.
                    mUserRepository.addOrUpdate(t)
                    // A missing payment data or expiry popup value counts as false.
                    liveData.postValue(PaymentViewState.PaymentEnterSuccess(t.paymentMethodData?.expiryPopup ?: false))
                }

                override fun onError(e: Throwable) {
                    if (e is HttpException) {
                        // Every error, HTTP or not, becomes an Error with the message from
                        // resolveError.
                        liveData.postValue(PaymentViewState.Error(e.resolveError()))
                    } else {
                        liveData.postValue(PaymentViewState.Error(e.resolveError()))
                    }
                }

                override fun onComplete() {}
            })
    }
}
