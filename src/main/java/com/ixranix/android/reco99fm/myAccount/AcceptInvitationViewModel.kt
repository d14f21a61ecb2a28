/*
 * Runs the accept and decline requests for AcceptInvitationDialog and turns each outcome into an
 * AcceptInvitationViewState posted on liveData. Accept takes two steps: the accept call, then a
 * fresh fetch of the user by the stored instance id. Decline is a single call. Both paths store
 * the returned user through UserRepository before posting success, so getUser reads the updated
 * record.
 */
package com.ixranix.android.reco99fm.myAccount

import androidx.lifecycle.MutableLiveData
import com.ixranix.android.reco99fm.general.extensions.resolveError
import com.ixranix.android.reco99fm.general.utils.EcoPreferences
import com.ixranix.android.reco99fm.login.model.realmObject.User
import com.ixranix.android.reco99fm.login.model.repository.UserRepository
import com.ixranix.android.reco99fm.splash.network.login.response.UserResponse
import com.zalrafen.infrastructure.mvvm.viewmodel.BaseViewModel
import io.reactivex.SingleObserver
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

class AcceptInvitationViewModel : BaseViewModel() {

    val mUserRepository = UserRepository()

    /**
     * postValue is used everywhere, so states can be set from whichever thread the repository's
     * Singles call back on.
     */
    val liveData = MutableLiveData<AcceptInvitationViewState>()

    /**
     * Receives the Disposable of each request in onSubscribe.
     */
    val mDisposables = CompositeDisposable()

    fun getUser(): User? = mUserRepository.getCurrentUser()

    fun acceptInvitation(invitationId: String) {

        // The accept response itself is discarded; only the user fetched afterwards reaches
        // onSuccess, and a failure in either step ends in onError.
        mUserRepository.acceptInvitation(invitationId).flatMap {
            val instanceId = EcoPreferences.getInstance().instanceId
            mUserRepository.getUser(instanceId)
        }.subscribe(object : SingleObserver<UserResponse> {
            override fun onError(e: Throwable) {
                liveData.postValue(AcceptInvitationViewState.Error(e.resolveError()))
            }

            override fun onSubscribe(d: Disposable) {
                mDisposables.add(d)
                // Loading is posted at subscription time, before any network result arrives.
                liveData.postValue(AcceptInvitationViewState.Loading)
            }

            override fun onSuccess(t: UserResponse) {
                // The user is stored before AcceptSuccess is posted, and the dialog relies on this
                // when it reads getUser for the nickname.
                mUserRepository.addOrUpdate(t)
                liveData.postValue(AcceptInvitationViewState.AcceptSuccess)
            }

        })

    }

    fun declineInvitation() {

        mUserRepository.declineInvitation().subscribe(object : SingleObserver<UserResponse> {
            override fun onSubscribe(d: Disposable) {
                liveData.postValue(AcceptInvitationViewState.Loading)
                mDisposables.add(d)
            }

            override fun onSuccess(t: UserResponse) {
                mUserRepository.addOrUpdate(t)
                // Decline clears the stored invitation here; on accept, the dialog does that
                // instead.
                EcoPreferences.getInstance().clearInvitation()
                liveData.postValue(AcceptInvitationViewState.DeclineSuccess)
            }

            override fun onError(e: Throwable) {
                liveData.postValue(AcceptInvitationViewState.Error(e.resolveError()))
            }

        })

    }

}
