/*
 * Hosts the payment screen for a plan and handles what follows a successful payment entry. The
 * plan type, price and update flag are read from the intent and posted as Init to the shared
 * PaymentViewModel. On PaymentEnterSuccess it either shows the success dialog at once or first
 * shows CardExpirationDialog when the expiration needs attention. Approving the success dialog
 * returns the plan type with RESULT_OK and finishes.
 */
package com.ixranix.android.reco99fm.payment

import android.app.Activity
import android.content.Intent
import androidx.lifecycle.Observer
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.general.GeneralDialog
import com.zalrafen.infrastructure.mvvm.view.BaseActivity

class EnterPaymentActivity : BaseActivity<PaymentViewModel>() {

    companion object {
        const val PLAN_TYPE = "plan_type"
        const val PLAN_PRICE = "plan_price"
        const val IS_UPDATE_VIEW = "is_update_view"
    }

    override fun getLayout(): Int = R.layout.activity_payment

    override fun getViewModelClass(): Class<PaymentViewModel> = PaymentViewModel::class.java

    override fun initView() {
        // Missing extras fall back to plan 0, price 0.0 and not an update view.
        val plan = intent.getIntExtra(PLAN_TYPE, 0)
        val price = intent.getDoubleExtra(PLAN_PRICE, 0.0)
        val isUpdateView = intent.getBooleanExtra(IS_UPDATE_VIEW, false)

        mViewModel.liveData.observe(this, Observer {
            // Every other state posted here, Init included, is ignored by this observer.
            if (it is PaymentViewState.PaymentEnterSuccess) {
                if (it.shouldEditExpiration) {
                    val cardExpirationDialog = CardExpirationDialog()
                    cardExpirationDialog.mExpirationListener =
                        object : CardExpirationDialog.ExpirationClearedListener {

                            override fun onExpirationCleared(shouldUpdateDetails: Boolean) {
                                // Only the no-thanks path shows the success dialog; when the user
                                // chose to edit payment nothing more happens here.
                                if (!shouldUpdateDetails) {
                                    showSuccessDialog(plan)
                                }
                            }
                        }
                    cardExpirationDialog.show(supportFragmentManager, "show")
                } else {
                    showSuccessDialog(plan)
                }
            }
        })

        // Posted after the observer is registered; Init is ignored by it, but the value stays in
        // liveData for other observers of the view model.
        mViewModel.liveData.postValue(PaymentViewState.Init(plan, price, isUpdateView))
    }

    private fun showSuccessDialog(planType: Int) {
        val dialog = GeneralDialog.newInstance(getString(
                R.string.caching),
                getString(R.string.let_the_music_talk),
                R.drawable.success_gradient_big,
                getString(R.string.lets_go_to_my_music)
            )

        dialog.setOnDismissListener(object : GeneralDialog.OnDismissListener {
            override fun onDialogApprove() {
                val intent = Intent()
                // The caller gets back the same plan type it passed in PLAN_TYPE, under that same
                // key.
                intent.putExtra(PLAN_TYPE, planType)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        })
        dialog.show(supportFragmentManager, "show")
    }
}
