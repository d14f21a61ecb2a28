/*
 * Asks the user to consent to email and push messages and submits the choices through
 * ApproveMailingViewModel. initView shows each consent section the user has not yet seen, or the
 * one forced by an intent extra, and then observes the view model. An error shows a dialog and
 * re-enables the continue button. Success either returns RESULT_OK to the caller or opens the main
 * screen, and finishes in both cases. The continue button locks itself and shows a loader until
 * one of those states arrives.
 */
package com.ixranix.android.reco99fm.settings

import android.app.Activity
import android.view.View
import android.widget.CheckBox
import android.widget.RelativeLayout
import androidx.lifecycle.Observer
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.general.EcoBaseActivity
import com.ixranix.android.reco99fm.general.GeneralDialog
import com.ixranix.android.reco99fm.general.utils.NavigationUtils
import kotlinx.android.synthetic.main.approve_mailing_layout.*

class ApproveMailingActivity : EcoBaseActivity<ApproveMailingViewModel>() {

    companion object {
        /**
         * Intent extra keys read in initView; SHOULD_FINISH chooses between returning a result and
         * navigating to the main screen.
         */
        const val REQUEST_CODE = 37261
        const val SHOULD_FINISH = "should_finish"
        const val APPROVE_MAIL = "approve_mail"
        const val APPROVE_PUSH = "approve_push"
    }
    override fun getLayout(): Int = R.layout.approve_mailing_layout

    override fun getViewModelClass(): Class<ApproveMailingViewModel> = ApproveMailingViewModel::class.java

    override fun initView() {
        val user = mViewModel.userRepository.getCurrentUser()
        if (user != null) {
            // With no current user neither block runs, so both sections keep the visibility set in
            // the layout.
            if (!user.hasSeenPushApproval || intent.getBooleanExtra(APPROVE_PUSH, false)) {
                push_approval_container.visibility = View.VISIBLE
                push_delivery_explanation.visibility = View.VISIBLE
            }

            if (!user.hasSeenEmailApproval || intent.getBooleanExtra(APPROVE_MAIL, false)) {
                mailing_approval_container.visibility = View.VISIBLE
                mailing_delivery_explanation.visibility = View.VISIBLE
            }
        }

        // Tapping a container toggles its checkbox, and each check change swaps the container
        // border; the starting border comes from the layout, since the listener fires only on
        // change.
        attachCheckboxToContainer(mail_delivery_check_box, mailing_approval_container)

        attachCheckboxToContainer(push_delivery_check_box, push_approval_container)

        mViewModel.liveData.observe(this, Observer { state ->
            state?.let {
                when (state) {
                    is ApprovalViewState.Error -> {
                        // Re-enabling continue after the dialog lets the user submit again.
                        GeneralDialog.newInstance(getString(R.string.oops), state.message, R.drawable.ic_sad_bunny).show(supportFragmentManager, "")
                        enableContinue()
                    }
                    is ApprovalViewState.Success -> {
                        if (intent.getBooleanExtra(SHOULD_FINISH, false)) {
                            setResult(Activity.RESULT_OK)
                            finish()
                        } else {
                            NavigationUtils.main(this, true, intent.getStringExtra("screen"))
                            finish()
                        }
                    }
                }
            }
        })

        continue_delivery.setOnClickListener {
            continue_delivery.isEnabled = false
            // The button stays locked and blank while the request runs; only the Error branch
            // restores it through enableContinue, because Success finishes the activity.
            continue_delivery.text = ""
            loader.visibility = View.VISIBLE

            when {
                // APPROVE_PUSH wins when both extras are set: only the forced section's value is
                // sent, and the other is passed as null.
                intent.getBooleanExtra(APPROVE_PUSH, false) ->
                    mViewModel.setCommunicationsApproval(null, push_delivery_check_box.isChecked)
                intent.getBooleanExtra(APPROVE_MAIL, false) ->
                    mViewModel.setCommunicationsApproval(mail_delivery_check_box.isChecked, null)
                // A section seen before is hidden and not sent, so the consent stored for it stays.
                else ->
                    mViewModel.setCommunicationsApproval(mail_delivery_check_box.isChecked.takeUnless {
                        // With no current user the seen flags read as false, so both checkbox
                        // values are sent.
                        mViewModel.userRepository.getCurrentUser()?.hasSeenEmailApproval ?: false },
                            push_delivery_check_box.isChecked.takeUnless {
                                mViewModel.userRepository.getCurrentUser()?.hasSeenPushApproval ?: false })
            }
        }
    }

    // super is not called, so back never closes this activity; the shown code finishes it only
    // after Success.
    override fun onBackPressed() {
        // Back navigation is blocked on this screen
    }

    private fun attachCheckboxToContainer(checkbox: CheckBox, container: RelativeLayout) {
        checkbox.setOnCheckedChangeListener { _, isChecked ->
            container.setBackgroundResource(if (isChecked) R.drawable.eco_gradient_border_shape else R.drawable.eco_grey_border_shape)
        }

        container.setOnClickListener {
            checkbox.performClick()
        }
    }

    private fun enableContinue() {
        continue_delivery.isEnabled = true
        continue_delivery.text = getString(R.string.to_continue)
        loader.visibility = View.GONE
    }
}
