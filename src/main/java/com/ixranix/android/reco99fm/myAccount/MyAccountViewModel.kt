/*
 * Runs the account actions against UserRepository and reports each outcome as a MyAccountViewState
 * in liveData. Both actions call the server first, then refetch the user with the stored instance
 * id and save it with addOrUpdate before posting success, so the activity rereads fresh data on
 * resume. Loading is posted on subscribe, and a failure in either step becomes an Error with a
 * resolved message.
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

class MyAccountViewModel : BaseViewModel() {

    val mUserRepository: UserRepository

    val liveData: MutableLiveData<MyAccountViewState>
    private val mDisposables: CompositeDisposable

    /**
     * Not cached: each read asks the repository again, so the values reflect the last addOrUpdate.
     */
    val subscriptionType: Int?
        get() = mUserRepository.getSubscriptionType()

    val user: User?
        get() = mUserRepository.getCurrentUser()

    init {
        mUserRepository = UserRepository()
        liveData = MutableLiveData()
        mDisposables = CompositeDisposable()
    }

    fun removeMember(member: FamilyMember?) {
        // A null member makes no call and posts nothing.
        if (member != null) {
            mUserRepository.removeMember(member.email)
                .flatMap {
                    val instanceId = EcoPreferences.getInstance().instanceId
                    mUserRepository.getUser(instanceId)
                }.subscribe(object: SingleObserver<UserResponse> {
                    override fun onSuccess(t: UserResponse) {
                        mUserRepository.addOrUpdate(t)
                        // The removed member object is passed back so the adapter can drop that
                        // row.
                        liveData.postValue(MyAccountViewState.RemoveSuccess(member))
                    }

                    override fun onSubscribe(d: Disposable) {
                        // postValue may be called from any thread; the state is delivered on the
                        // main thread.
                        liveData.postValue(MyAccountViewState.Loading)
                        mDisposables.add(d)
                    }

                    override fun onError(e: Throwable) {
                        liveData.postValue(MyAccountViewState.Error(e.resolveError()))
                    }


                })
        }
    }

    fun leaveFamily() {
        // Same chain as removeMember, but with no argument check, and it posts LeaveFamilySuccess.
        mUserRepository.leavePlan()
            .flatMap {
                val instanceId = EcoPreferences.getInstance().instanceId
                mUserRepository.getUser(instanceId)
            }.subscribe(object : SingleObserver<UserResponse> {
                override fun onSuccess(s: UserResponse) {
                    mUserRepository.addOrUpdate(s)
                    liveData.postValue(MyAccountViewState.LeaveFamilySuccess)
                }

                override fun onSubscribe(d: Disposable) {
                    mDisposables.add(d)
                    liveData.postValue(MyAccountViewState.Loading)
                }

                override fun onError(e: Throwable) {
                    liveData.postValue(MyAccountViewState.Error(e.resolveError()))
                }
            })
    }
}
