/*
 * Pairs a login or registration request with the sign-in provider that produced it.
 */
package com.ixranix.android.reco99fm.login.viewModel

import com.ixranix.android.reco99fm.splash.network.login.request.LogisterRequest

class LogisterRequestWrapper (val logisterRequest: LogisterRequest, val signInMethod: RegistrationViewModel.SignInMethod)
