/*
 * Shows an invitation prompt built from the inviter name and invitation id passed through
 * newInstance, and forwards the two button clicks to AcceptInvitationViewModel. The view model
 * reports progress as AcceptInvitationViewState values on its LiveData. The observer here disables
 * the buttons while Loading, restores them on AcceptSuccess or Error, and shows a follow-up dialog
 * for those two states. Each time the dialog closes itself it first calls the listener's
 * onInvitationAccepted, after an accept, a decline or an acknowledged error. The click
 * subscriptions are held in mDisposables until onDestroy.
 */
package com.ixranix.android.reco99fm.myAccount

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.general.GeneralDialog
import com.ixranix.android.reco99fm.general.utils.EcoPreferences
import com.ixranix.android.reco99fm.settings.profile.ToastDialog
import com.jakewharton.rxbinding2.view.RxView
import com.zalrafen.infrastructure.mvvm.view.BaseDialog
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.accept_invitation_layout.view.*

class AcceptInvitationDialog:BaseDialog<AcceptInvitationViewModel>() {

    // Holds the two button-click subscriptions so onDestroy can dispose them together.
    val mDisposables = CompositeDisposable()

    // Called before each self-dismissal; when it is null the dialog still closes, just without
    // notifying anyone.
    var mAcceptInvitationListener: AcceptInvitationListener? = null

    override fun getLayout(): Int = R.layout.accept_invitation_layout

    override fun getViewModelClass(): Class<AcceptInvitationViewModel> = AcceptInvitationViewModel::class.java

    override fun initView(mRootView: ViewGroup?) {

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Taps beside the dialog are ignored, so it cannot be closed that way while a request is
        // running.
        dialog?.setCanceledOnTouchOutside(false)

        // Read once here and captured by the AcceptSuccess branch for the confirmation message.
        val inviterName = arguments?.getString(INVITER_NAME)

        mViewModel.liveData.observe(this, Observer {
            when(it) {

                is AcceptInvitationViewState.AcceptSuccess -> {

                    // Undoes the Loading changes before the confirmation appears.
                    enabledState()

                    // After an accept, the stored invitation is cleared here in the view; on
                    // decline, the view model clears it instead.
                    EcoPreferences.getInstance().clearInvitation()

                    // The view model stores the refreshed user before it posts AcceptSuccess, so
                    // the nickname read here comes from that response.
                    val user = mViewModel.getUser()

                    val title = getString(R.string.in_good_time) + " " + user?.nickname + "!"
                    val message = getString(R.string.youve_just_joined) + " " + inviterName

                    val toastDialog = ToastDialog.newInstance(title, message, R.drawable.ic_sad_bunny)

                    // This dialog stays open under the toast. It is dismissed, and the listener
                    // told, only once the toast itself is dismissed.
                    toastDialog.setDismissListener(object : ToastDialog.OnDismissListener{
                        override fun onDismiss() {
                            mAcceptInvitationListener?.onInvitationAccepted()
                            dismissAllowingStateLoss()
                        }

                    })

                    // Shown with the child fragment manager, so the toast belongs to this dialog.
                    toastDialog.show(childFragmentManager,"show")

                }

                is AcceptInvitationViewState.DeclineSuccess -> {
                    mAcceptInvitationListener?.onInvitationAccepted()
                    dismissAllowingStateLoss()
                }

                is AcceptInvitationViewState.Error -> {

                    enabledState()

                    val errorDialog = GeneralDialog.newInstance(getString(R.string.oops),
                        it.message,
                        R.drawable.ic_sad_bunny)

                    // This dialog closes only when the error dialog is approved; at that point the
                    // stored invitation is cleared and the listener notified even though the
                    // request failed.
                    errorDialog.setOnDismissListener(object : GeneralDialog.OnDismissListener{
                        override fun onDialogApprove() {
                            EcoPreferences.getInstance().clearInvitation()
                            mAcceptInvitationListener?.onInvitationAccepted()
                            dismissAllowingStateLoss()
                        }

                    })

                    // Unlike the toast, the error dialog is shown through the parent fragment
                    // manager.
                    errorDialog.show(requireFragmentManager(),"")
                }

                is AcceptInvitationViewState.Loading -> {

                    // Both buttons are disabled while a request runs, so a second accept or
                    // decline click is not delivered; enabledState reverses each of these four
                    // changes.
                    requireView().btn_sounds_good.isEnabled = false
                    requireView().no_thanks.isEnabled = false
                    requireView().loader.visibility = View.VISIBLE

                    // The button label is blanked for as long as the loader is visible.
                    requireView().btn_sounds_good.text = ""

                }

            }

        })

        // A click does nothing when there are no arguments or no INVITATION_ID, so no Loading
        // state is posted and the buttons stay enabled.
        val okDisposable = RxView.clicks(requireView().btn_sounds_good).subscribe {

            if(arguments != null) {
                arguments!!.getString(INVITATION_ID)?.let { it1 -> mViewModel.acceptInvitation(it1) }
            }

        }

        // Decline needs no invitation id; the view model calls the repository without one.
        val cancelDisposable = RxView.clicks(requireView().no_thanks).subscribe { mViewModel.declineInvitation() }

        // The so_fun string is formatted with the inviter name as its argument.
        requireView().tv_title.text = getString(R.string.so_fun, inviterName)
        requireView().tv_message.text = getString(R.string.has_invited_you)

        mDisposables.addAll(okDisposable, cancelDisposable)

    }

    // Reverses every change made in the Loading branch and restores the sounds_good label.
    private fun enabledState(){
        requireView().btn_sounds_good.isEnabled = true
        requireView().no_thanks.isEnabled = true
        requireView().loader.visibility = View.GONE
        requireView().btn_sounds_good.text = getString(R.string.sounds_good)
    }

    override fun onDestroy() {
        super.onDestroy()

        // clear disposes the click subscriptions while leaving the container usable.
        mDisposables.clear()
    }

    companion object {

        private const val INVITATION_ID = "invitation_id"
        private const val INVITER_NAME = "inviter_name"

        /**
         * Both values travel in the argument bundle and are read back in onViewCreated under the
         * same keys.
         */
        fun newInstance(invitationId: String, inviterName: String) : AcceptInvitationDialog {
            val dialog = AcceptInvitationDialog()

            val bundle = Bundle()
            bundle.putString(INVITATION_ID, invitationId)
            bundle.putString(INVITER_NAME, inviterName)

            dialog.arguments = bundle

            return dialog
        }
    }

    // Fired before every self-dismissal, including a decline and an acknowledged error.
    interface AcceptInvitationListener {
        fun onInvitationAccepted()
    }
}
