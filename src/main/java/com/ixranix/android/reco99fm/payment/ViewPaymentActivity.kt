/*
 * Shows the saved card of the current user: its last eight masked characters, a picture of the
 * card type and an about-to-expire notice. Each time the screen resumes, it reads the user again
 * from ViewPaymentViewModel, so changes made on the payment screen appear on return. The edit
 * button opens that screen through NavigationUtils.payment.
 */
package com.ixranix.android.reco99fm.payment

import android.view.View
import com.braintreepayments.cardform.utils.CardType
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.general.utils.NavigationUtils
import com.jakewharton.rxbinding2.view.RxView
import com.zalrafen.infrastructure.mvvm.view.BaseActivity
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.activity_view_payment.*

class ViewPaymentActivity : BaseActivity<ViewPaymentViewModel>() {

    val mDisposables: CompositeDisposable = CompositeDisposable()

    override fun getLayout(): Int = R.layout.activity_view_payment

    override fun getViewModelClass(): Class<ViewPaymentViewModel> = ViewPaymentViewModel::class.java

    override fun initView() {
        header_view.setBackOrCloseClickListener { onBackPressed() }
        // The subscription is added to mDisposables so that onDestroy disposes of it.
        val editPaymentClicks = RxView.clicks(edit_payment_details).subscribe { NavigationUtils.payment(this) }
        mDisposables.addAll(editPaymentClicks)
    }

    override fun onResume() {
        super.onResume()
        val user = mViewModel.user
        val cardMask = user?.cardMask
        // show only the last 8 characters of the masked card number
        val cardNumberMasked = cardMask?.substring(cardMask.length - 8, cardMask.length)
        card_number_masked.text =  cardNumberMasked
        // Stars become "1" so that CardType can work out the card type from the real leading
        // digits.
        val masked = user?.cardMask?.replace("*", "1")
        val cardType = CardType.forCardNumber(masked)
        card_image.setImageResource(cardType.frontResource)
        // The notice is shown only when expireNotification is true.
        card_about_to_expire.visibility = if (user?.expireNotification!!) View.VISIBLE else View.GONE
    }

    override fun onDestroy() {
        super.onDestroy()
        mDisposables.clear()
    }
}
