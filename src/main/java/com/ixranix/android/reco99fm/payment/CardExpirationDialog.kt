/*
 * Asks the user whether to handle an expiring card and reports the outcome to a host listener. "No
 * thanks" and "edit payment" both call the same view model request, passing false or true. The
 * view-state LiveData then drives the screen: Loading disables both buttons and shows the loader,
 * Success restores them, notifies the listener and dismisses, and Error restores them and shows an
 * error dialog. The host must set mExpirationListener before showing the dialog to hear about
 * success.
 */
package com.ixranix.android.reco99fm.payment

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.general.GeneralDialog
import com.jakewharton.rxbinding2.view.RxView
import com.zalrafen.infrastructure.mvvm.view.BaseDialog
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.card_expiration_layout.*

class CardExpirationDialog : BaseDialog<CardExpirationViewModel>() {

    val mDisposables = CompositeDisposable()

    // Optional; when it is null a successful request just dismisses the dialog.
    var mExpirationListener: ExpirationClearedListener? = null

    override fun getLayout(): Int {
        return R.layout.card_expiration_layout
    }

    override fun getViewModelClass(): Class<CardExpirationViewModel> {
        return CardExpirationViewModel::class.java
    }

    override fun initView(mRootView: ViewGroup) {

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val noThanksDisposable = RxView.clicks(no_thanks).subscribe {
            mViewModel.cardExpirationNotification(false)
        }

        val editPaymentDisposable = RxView.clicks(btn_edit_payment).subscribe {
            mViewModel.cardExpirationNotification(true)
        }

        // Observing with the dialog as owner stops updates once it is destroyed.
        mViewModel.liveData.observe(this, Observer { viewState ->
            when (viewState) {
                is CardExpirationViewState.Success -> {
                    enabledState()
                    // Passes on the flag from the button that was pressed, true for edit payment
                    // and false for no thanks.
                    mExpirationListener?.onExpirationCleared(viewState.shouldUpdatePaymentDetails)
                    // Allows dismissal even after the host's state has been saved, where a plain
                    // dismiss would throw.
                    dismissAllowingStateLoss()
                }

                is CardExpirationViewState.Loading -> {
                    btn_edit_payment.isEnabled = false
                    no_thanks.isEnabled = false
                    loader.visibility = View.VISIBLE
                    // The label is cleared so the loader can be seen in its place; enabledState
                    // puts it back.
                    btn_edit_payment.text = ""
                }

                is CardExpirationViewState.Error -> {
                    enabledState()
                    val dialog = GeneralDialog.newInstance(
                        getString(R.string.oops),
                        viewState.message,
                        R.drawable.ic_sad_bunny
                    )
                    dialog.show(fragmentManager!!, "")
                }
            }
        })

        // Cleared in onDestroy so the click subscriptions end with the dialog.
        mDisposables.addAll(editPaymentDisposable, noThanksDisposable)
    }

    private fun enabledState() {
        btn_edit_payment.isEnabled = true
        no_thanks.isEnabled = true
        loader.visibility = View.GONE
        btn_edit_payment.text = getString(R.string.sounds_good)
    }

    override fun onDestroy() {
        super.onDestroy()
        mDisposables.clear()
    }

    interface ExpirationClearedListener {

        fun onExpirationCleared(shouldUpdateDetails: Boolean)
    }

}
