/*
 * States the email login screens render; only EmailSentFails carries data, its message.
 */
package com.ixranix.android.reco99fm.login.view

sealed class EmailLoginViewState {
    data class EmailSentFails(val message: String) : EmailLoginViewState()
    object EmailSent : EmailLoginViewState()
    object EmailResent : EmailLoginViewState()
    object None : EmailLoginViewState()
}
