/*
 * Sends the contact form as a ContactUsRequest through mUserRepository and reports progress to
 * ContactUsActivity through mLiveData.
 */
package com.ixranix.android.reco99fm.settings

import androidx.lifecycle.MutableLiveData
import com.ixranix.android.reco99fm.login.model.realmObject.User
import com.ixranix.android.reco99fm.music.viewmodel.PlayingViewModel
import com.ixranix.android.reco99fm.splash.network.login.ContactUsRequest
import com.ixranix.android.reco99fm.splash.network.login.ContactUsResponse
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable

class ContactUsViewModel : PlayingViewModel() {
    val mLiveData = MutableLiveData<ContactUsViewState>()
    fun getUser(): User? = mUserRepository.getCurrentUser()

    fun sendContactUs(mail: String, phone: String, content: String) {
        val ecoUser = mUserRepository.getCurrentUser()

        // The request takes the current user's nickname, null when there is no user, then content,
        // phone and mail in that order, which differs from this method's parameter order.
        mUserRepository.contactUs(
            ContactUsRequest(
                ecoUser?.nickname,
                content,
                phone,
                mail
            )
        ).subscribe(object : SingleObserver<ContactUsResponse> {
            override fun onSuccess(t: ContactUsResponse) {
                mLiveData.postValue(ContactUsViewState.Success)
            }

            // Loading is posted on subscription, before any result. postValue lets results arrive
            // on any thread, and the Disposable joins the inherited mDisposables.
            override fun onSubscribe(d: Disposable) {
                mDisposables.add(d)
                mLiveData.postValue(ContactUsViewState.Loading)
            }

            override fun onError(e: Throwable) {
                mLiveData.postValue(ContactUsViewState.Error)
            }
        })
    }
}
