/*
 * Closed set of screen states posted by the account view model; only these four exist.
 */
package com.ixranix.android.reco99fm.myAccount

sealed class MyAccountViewState private constructor() {

    object Loading : MyAccountViewState()

    class Error(val message: String) : MyAccountViewState()

    class RemoveSuccess(val member: FamilyMember) : MyAccountViewState()

    object LeaveFamilySuccess : MyAccountViewState()
}
