/*
 * Sends an email invitation and then reloads the current user, reporting progress through
 * mLiveData as Loading, Success or Error states that the activity observes. Every state goes
 * through postValue, so it can be posted from whichever thread the Single calls back on.
 * Subscriptions are kept in mDisposables and dropped in onCleared.
 */
package com.ixranix.android.reco99fm.myAccount

import androidx.lifecycle.MutableLiveData

import com.ixranix.android.reco99fm.general.extensions.resolveError
import com.ixranix.android.reco99fm.general.utils.EcoPreferences
import com.ixranix.android.reco99fm.login.model.repository.UserRepository
import com.ixranix.android.reco99fm.splash.network.login.response.UserResponse
import com.zalrafen.infrastructure.mvvm.viewmodel.BaseViewModel

import io.reactivex.SingleObserver
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

class InviteMembersViewModel : BaseViewModel() {

    val mUserRepository = UserRepository()
    val mLiveData = MutableLiveData<InviteMembersState>()
    val mDisposables = CompositeDisposable()


    fun sendInvitation(email: String) {
        mUserRepository.inviteMember(email)
            .flatMap {
                mUserRepository.getUser(EcoPreferences.getInstance().instanceId)
            }
            .subscribe(object : SingleObserver<UserResponse> {
                override fun onSuccess(t: UserResponse) {
                    // The refreshed user is stored before Success is posted.
                    mUserRepository.addOrUpdate(t)
                    mLiveData.postValue(InviteMembersState.Success)
                }

                // Loading is posted at subscription, before either request returns.
                override fun onSubscribe(d: Disposable) {
                    mDisposables.add(d)
                    mLiveData.postValue(InviteMembersState.Loading)
                }

                override fun onError(e: Throwable) {
                    mLiveData.postValue(InviteMembersState.Error(e.resolveError()))
                }

            })

    }

    fun getUser() = mUserRepository.getCurrentUser()

    sealed class InviteMembersState {

        object Success : InviteMembersState()

        object Loading : InviteMembersState()

        class Error(val message: String) : InviteMembersState()
    }

    override fun onCleared() {
        super.onCleared()
        mDisposables.clear()
    }
}
