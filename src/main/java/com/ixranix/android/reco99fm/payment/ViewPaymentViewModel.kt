/*
 * Gives the activity the current user from UserRepository.
 */
package com.ixranix.android.reco99fm.payment

import com.ixranix.android.reco99fm.login.model.realmObject.User
import com.ixranix.android.reco99fm.login.model.repository.UserRepository
import com.zalrafen.infrastructure.mvvm.viewmodel.BaseViewModel

class ViewPaymentViewModel : BaseViewModel() {

    val mUserRepository = UserRepository()

    /**
     * Each read asks the repository again, so it always returns the latest stored user.
     */
    val user: User?
        get() = mUserRepository.getCurrentUser()
}
