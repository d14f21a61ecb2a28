/*
 * Lets the user invite a family member by email. initView wires RxBinding streams for the invite
 * button, the later button and the email field, keeps their subscriptions in mDisposables, and
 * observes the view model's state. A tap checks the address locally and only then asks the view
 * model to send. The Loading, Success and Error states it posts then lock the form, reset it with
 * a confirmation dialog, or unlock it and show the error message.
 */
package com.ixranix.android.reco99fm.myAccount

import android.view.View

import androidx.lifecycle.Observer

import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.general.GeneralDialog
import com.ixranix.android.reco99fm.general.extensions.hideKeyboard
import com.ixranix.android.reco99fm.general.extensions.isEmailValid
import com.ixranix.android.reco99fm.myAccount.InviteMembersViewModel.InviteMembersState
import com.jakewharton.rxbinding2.view.RxView
import com.jakewharton.rxbinding2.widget.RxTextView
import com.zalrafen.infrastructure.mvvm.view.BaseActivity

import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.activity_invite_members.*

class InviteMembersActivity : BaseActivity<InviteMembersViewModel>(){

    val mDisposables = CompositeDisposable()

    override fun initView() {

        lifecycle.addObserver(header_view)
        header_view.setBackOrCloseClickListener { finish() }


        val ctaClick = RxView.clicks(lets_invite)
            .subscribe {
                sendEmailIfValid()
            }

        val laterClick = RxView.clicks(invite_later)
            .subscribe {
                finish()
            }

        // Every edit that leaves text in the field clears the invalid-email styling, while an
        // emptied field keeps whatever styling it had.
        val inputChanges = RxTextView.textChanges(enter_email_input)
            .subscribe {
                toggleContinue(it.isEmpty())
            }

        mViewModel.mLiveData.observe(this, Observer {
            if (it is InviteMembersState.Success) {
                hideKeyboard()
                enabledState()
                enter_email_input.text.clear()
                GeneralDialog.newInstance(getString(R.string.invitation_sent),
                    getString(R.string.to_approve),
                    R.drawable.success_gradient_big, getString(R.string.got_it)
                ).apply {
                    show(supportFragmentManager, "show")
                }
            }

            // The form stays locked until a Success or Error state calls enabledState, and the
            // button text stays blank while the loader is visible.
            if (it is InviteMembersState.Loading) {
                hideKeyboard(enter_email_input)
                loader.visibility = View.VISIBLE
                lets_invite.isEnabled = false
                lets_invite.text = ""
                enter_email_input.isEnabled = false
            }

            if (it is InviteMembersState.Error) {
                enabledState()
                // it.message is the text the view model got from resolveError.
                GeneralDialog.newInstance(getString(R.string.oops), it.message,
                    R.drawable.ic_sad_bunny).apply {
                    show(supportFragmentManager, "")
                }
            }
        })

        // Remaining invitations out of a maximum of 5 members
        invite_friends_family.text = getString(R.string.invite_friends_family,
            (5 - (mViewModel.getUser()?.members?.size ?: 0)).toString())

        mDisposables.addAll(ctaClick, inputChanges, laterClick)
    }

    // Undoes every change the Loading state makes: it re-enables the field and button, hides the
    // loader and restores the button label.
    private fun enabledState() {
        enter_email_input.isEnabled = true
        lets_invite.isEnabled = true
        loader.visibility = View.GONE
        lets_invite.text = getString(R.string.lets_invite)
    }

    // Acts only when shouldDisable is false, removing the red border, warning icon and label that
    // sendEmailIfValid sets; it never disables anything.
    private fun toggleContinue(shouldDisable: Boolean) {
        if (!shouldDisable) {
            invalid_email.visibility = View.INVISIBLE
            enter_email_input.setBackgroundResource(R.drawable.eco_border_transparent)
            enter_email_input.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }
    }

    private fun sendEmailIfValid() {
        // Invalid input is marked and the method returns, so no request is sent and no Loading
        // state is posted.
        if (!enter_email_input.text.isEmailValid()) {
            invalid_email.visibility = View.VISIBLE
            enter_email_input.setBackgroundResource(R.drawable.eco_border_red)
            enter_email_input.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.warning, 0)
            return
        }

        mViewModel.sendInvitation(enter_email_input.text.toString())
    }

    override fun getLayout(): Int = R.layout.activity_invite_members

    override fun getViewModelClass(): Class<InviteMembersViewModel> =
        InviteMembersViewModel::class.java
}
