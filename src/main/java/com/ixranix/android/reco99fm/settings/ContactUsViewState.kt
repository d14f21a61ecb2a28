/*
 * Four singleton states that ContactUsActivity's observer switches on.
 */
package com.ixranix.android.reco99fm.settings

sealed class ContactUsViewState {
    object Error: ContactUsViewState()
    object Success: ContactUsViewState()
    object Loading: ContactUsViewState()
    object Finish: ContactUsViewState()
}
