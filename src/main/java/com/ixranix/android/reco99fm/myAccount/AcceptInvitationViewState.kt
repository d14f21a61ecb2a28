/*
 * Lists the four states AcceptInvitationViewModel posts; only Error carries data, the message the
 * dialog shows.
 */
package com.ixranix.android.reco99fm.myAccount

sealed class AcceptInvitationViewState {

    object Loading : AcceptInvitationViewState()

    class Error(val message: String) : AcceptInvitationViewState()

    object AcceptSuccess : AcceptInvitationViewState()

    object DeclineSuccess : AcceptInvitationViewState()

}
