/*
 * States that ProfileViewModel posts to liveData; Error carries the failing Throwable.
 */
package com.ixranix.android.reco99fm.settings.profile

sealed class ProfileViewState {
    object None : ProfileViewState()
    object Loading : ProfileViewState()
    object EditSuccess : ProfileViewState()
    data class Error(val t: Throwable) : ProfileViewState()
}
