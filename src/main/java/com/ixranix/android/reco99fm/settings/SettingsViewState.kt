/*
 * Logout outcomes: finished, still running, or failed with a message.
 */
package com.ixranix.android.reco99fm.settings

sealed class SettingsViewState {
    object Logout : SettingsViewState()
    object Loading : SettingsViewState()
    class Error(val message: String) : SettingsViewState()
}
