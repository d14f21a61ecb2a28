/*
 * Sealed set of registration screen states: loading, plain success, an error carrying its
 * Throwable, or sign-in success tagged with the method used.
 */
package com.ixranix.android.reco99fm.login.viewModel.viewState

import com.ixranix.android.reco99fm.login.viewModel.RegistrationViewModel

sealed class RegistrationViewState {

    object Loading : RegistrationViewState()
    object Success : RegistrationViewState()
    data class Error(val t: Throwable) : RegistrationViewState()
    class SignInSuccess(val signInMethod: RegistrationViewModel.SignInMethod) : RegistrationViewState()

}
