/*
 * Gives radio show screens a category lookup through the login repository and the current user's
 * subscription tier.
 */
package com.ixranix.android.reco99fm.radioShows

import com.ixranix.android.reco99fm.login.model.realmObject.User
import com.ixranix.android.reco99fm.login.model.repository.UserRepository
import com.ixranix.android.reco99fm.splash.model.repository.LoginRepository
import com.zalrafen.infrastructure.mvvm.viewmodel.BaseViewModel

class RadioShowViewModel: BaseViewModel() {
    val mLoginRepository = LoginRepository()
    val mUserRepository = UserRepository()

    fun getRadioShowCategory(categoryId: String) = mLoginRepository.getCategory(categoryId)

    fun userSubscriptionType(): User.SubscriptionType {
        // If there is no current user, or userType is null, fromInt receives FREE's own numeric
        // code.
        return User.SubscriptionType.fromInt(mUserRepository.getCurrentUser()?.userType ?: User.SubscriptionType.FREE.numeric)
    }
}
