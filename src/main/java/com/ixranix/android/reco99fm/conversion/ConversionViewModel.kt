/*
 * Keeps the conversion screen state in one MutableLiveData and drives three repository requests:
 * loading payment plans at creation, switching the subscription, and cancelling it. Each request
 * posts Loading when subscribed, then either a success state or an Error built from
 * resolveError(). Every request's disposable goes into one CompositeDisposable, which is cleared
 * in onCleared. postValue lets results be delivered from any thread.
 */
package com.ixranix.android.reco99fm.conversion

import androidx.lifecycle.MutableLiveData
import com.ixranix.android.reco99fm.conversion.network.PaymentPlansResponse
import com.ixranix.android.reco99fm.general.extensions.resolveError
import com.ixranix.android.reco99fm.login.model.repository.UserRepository
import com.ixranix.android.reco99fm.splash.model.repository.LoginRepository
import com.ixranix.android.reco99fm.splash.network.login.response.ConfigResponse
import com.ixranix.android.reco99fm.splash.network.login.response.UserResponse
import com.zalrafen.infrastructure.mvvm.viewmodel.BaseViewModel
import io.reactivex.Observer
import io.reactivex.SingleObserver
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

class ConversionViewModel : BaseViewModel() {

    /**
     * Collects every in-flight request so onCleared can dispose them when the ViewModel is
     * discarded.
     */
    private var mDisposable = CompositeDisposable()
    val liveData = MutableLiveData<ConversionViewState>()
    val mUserRepository = UserRepository()
    val mLoginRepository = LoginRepository()

    /**
     * Plan loading starts as soon as the ViewModel is created, with no call needed; the parsed
     * list arrives as a PaymentPlans state.
     */
    init {
        mUserRepository.paymentPlans().subscribe(object : SingleObserver<PaymentPlansResponse> {
            override fun onSubscribe(d: Disposable) {
                liveData.postValue(ConversionViewState.Loading)
                mDisposable.add(d)
            }

            override fun onSuccess(paymentPlansResponse: PaymentPlansResponse) {
                val list = PaymentPlan.parseList(paymentPlansResponse.items)
                liveData.postValue(ConversionViewState.PaymentPlans(list))
            }

            override fun onError(e: Throwable) {
                liveData.postValue(ConversionViewState.Error(e.resolveError()))
            }
        })
    }

    override fun onCleared() {
        super.onCleared()
        mDisposable.clear()
    }

    fun updateConversionPlan(subscriptionType: Int) {
        mUserRepository.updateSubsription(subscriptionType).subscribe(object : SingleObserver<UserResponse> {
            override fun onSubscribe(d: Disposable) {
                liveData.postValue(ConversionViewState.Loading)
                mDisposable.add(d)
            }

            override fun onSuccess(t: UserResponse) {
                // The returned user is stored before success is posted, so the repository already
                // holds the new subscription when UpdateSuccess arrives.
                mUserRepository.addOrUpdate(t)
                liveData.postValue(ConversionViewState.UpdateSuccess(subscriptionType))
            }

            override fun onError(e: Throwable) {
                liveData.postValue(ConversionViewState.Error(e.resolveError()))
            }
        })
    }

    fun cancelSubscription() {

        // Chains two requests: the cancel result is stored, then the config is fetched. A failure
        // in either step posts Error, and a failed cancel never reaches the config fetch.
        mUserRepository.cancelSubscription().toObservable().switchMap {

            mUserRepository.addOrUpdate(it)
            mLoginRepository.config().toObservable()
        }.subscribe(object : Observer<ConfigResponse>{
            override fun onComplete() {

            }

            override fun onSubscribe(d: Disposable) {

                liveData.postValue(ConversionViewState.Loading)
                mDisposable.add(d)
            }

            override fun onNext(t: ConfigResponse) {
                // CancelSuccess is posted only after the fetched config has been stored.
                mLoginRepository.addOrUpdate(t)
                liveData.postValue(ConversionViewState.CancelSuccess)
            }

            override fun onError(e: Throwable) {

                liveData.postValue(ConversionViewState.Error(e.resolveError()))
            }
        })


    }

    /**
     * Reads the subscription type straight from the user repository, without a network request.
     */
    fun getSubscriptionType() = mUserRepository.getSubscriptionType()
}
