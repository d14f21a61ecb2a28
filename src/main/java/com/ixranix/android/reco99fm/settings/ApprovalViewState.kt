/*
 * States the approval screen renders: a finished save, or an error carrying display text.
 */
package com.ixranix.android.reco99fm.settings

sealed class ApprovalViewState {
    object Success: ApprovalViewState()
    class Error(val message: String): ApprovalViewState()

}
