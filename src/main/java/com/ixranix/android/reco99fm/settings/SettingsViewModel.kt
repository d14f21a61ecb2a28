/*
 * Exposes the current user's account flags from the user repository and runs three account
 * updates, each of which first fetches the Firebase instance ID token asynchronously and then
 * subscribes to a repository call. Each subscription is added to the shared mDisposables, which
 * onCleared clears. Only logout reports progress through mLiveData. The notification and approval
 * updates just store the server's UserResponse locally.
 */
package com.ixranix.android.reco99fm.settings

import androidx.lifecycle.MutableLiveData
import com.ixranix.android.reco99fm.general.extensions.resolveError
import com.ixranix.android.reco99fm.general.utils.EcoPreferences
import com.ixranix.android.reco99fm.login.model.realmObject.User
import com.ixranix.android.reco99fm.music.viewmodel.PlayingViewModel
import com.ixranix.android.reco99fm.splash.network.login.response.UserResponse
import com.google.firebase.iid.FirebaseInstanceId
import io.reactivex.CompletableObserver
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable
import io.realm.RealmResults

class SettingsViewModel : PlayingViewModel() {

    /**
     * Only logout posts to this. postValue lets the observer callbacks report from whatever thread
     * they run on.
     */
    val mLiveData = MutableLiveData<SettingsViewState>()

    /**
     * These four getters query the repository again on every access, with no caching.
     */
    val unmanagedUser get() = mUserRepository.getCurrentUserUnManaged()
    val user: RealmResults<User> get() = mUserRepository.getUserResults()
    val isUserFree get() = mUserRepository.isFreeUser()
    val isAnonymous get() = mUserRepository.isAnonymous()

    fun logout() {
        // If fetching the instance ID fails, no listener runs, so neither Loading nor Error is
        // posted.
        FirebaseInstanceId.getInstance().instanceId
            .addOnSuccessListener {
                mUserRepository.logoutOnline(it.token)
                    .subscribe(object : CompletableObserver {
                        override fun onComplete() {
                            // Local logout runs only after the server logout completes, so on
                            // error the local session stays intact.
                            mUserRepository.logout()
                            mLiveData.postValue(SettingsViewState.Logout)
                        }

                        override fun onSubscribe(d: Disposable) {
                            // Loading is posted at subscription time, before the server answers.
                            mLiveData.postValue(SettingsViewState.Loading)
                            mDisposables.add(d)
                        }

                        override fun onError(e: Throwable) {
                            mLiveData.postValue(SettingsViewState.Error(e.resolveError()))
                        }

                    })
            }
    }

    fun updateIsSendNotifications(isSendNotifications: Boolean){
        FirebaseInstanceId.getInstance().instanceId
            .addOnSuccessListener {
                // When notifications are disabled, an empty token is sent instead. For example,
                // false becomes "".
                val isSend = if (isSendNotifications) it.token else ""
                // The first argument is the instance ID stored in EcoPreferences, not the Firebase
                // token.
                mUserRepository.setNotification( EcoPreferences.getInstance().instanceId ,isSend)
                    .subscribe(object : SingleObserver<UserResponse> {
                        override fun onSuccess(t: UserResponse) {
                            // Saves the returned user so local data matches the server.
                            mUserRepository.addOrUpdate(t)
                        }
                        override fun onSubscribe(d: Disposable) {
                            mDisposables.add(d)
                        }

                        override fun onError(e: Throwable) {
                        }
                    })

            }
    }

    fun setCommunicationsApproval(isMailApproved: Boolean?, isPushApproved: Boolean?) {
        // A failed task returns without any request, and a null result sends an empty token.
        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener { task ->
            if (!task.isSuccessful) return@addOnCompleteListener
            val token = task.result?.token ?: ""
            mUserRepository.setCommunicationsApproval(isMailApproved, isPushApproved, token)
                .subscribe(object: SingleObserver<UserResponse> {
                    override fun onSuccess(t: UserResponse) {
                        mUserRepository.addOrUpdate(t)
                    }

                    override fun onSubscribe(d: Disposable) {
                        mDisposables.add(d)
                    }

                    override fun onError(e: Throwable) {
                    }
                })
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Disposes subscriptions still in flight so their callbacks stop after the view model is
        // gone.
        mDisposables.clear()
    }

}
