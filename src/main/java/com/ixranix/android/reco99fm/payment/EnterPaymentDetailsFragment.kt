/*
 * Collects card details for a payment and reflects the payment's progress on screen. initView sets
 * up the card form and turns each click on the secured payment button into a validated call to
 * PaymentViewModel.performPayment. The view model's liveData then drives the screen: Init fills in
 * the title, price and plan icon, PaymentEnterSuccess and Error bring the button back, and Error
 * also shows a dialog. The click subscription is kept in mDisposables until onDestroy clears it.
 */
package com.ixranix.android.reco99fm.payment

import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.braintreepayments.cardform.view.CardForm
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.general.GeneralDialog
import com.ixranix.android.reco99fm.general.extensions.hideKeyboard
import com.ixranix.android.reco99fm.login.model.realmObject.User
import com.jakewharton.rxbinding2.view.RxView
import com.zalrafen.infrastructure.mvvm.view.BaseFragment
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.payment_details.view.*

class EnterPaymentDetailsFragment : BaseFragment<PaymentViewModel>() {

    // Holds the button-click subscription so that onDestroy can dispose of it.
    val mDisposables = CompositeDisposable()

    override fun getLayout(): Int = R.layout.payment_details

    override fun getViewModelClass(): Class<PaymentViewModel> = PaymentViewModel::class.java

    override fun initView(mRootView: ViewGroup?) {
        // The view model comes from the activity, not this fragment, so every holder of that same
        // instance shares one liveData. performPayment never posts Init, so the Init case below
        // runs only when another holder sets it.
        mViewModel = ViewModelProviders.of(requireActivity()).get(PaymentViewModel::class.java)
        requireView().header_view.setBackOrCloseClickListener { requireActivity().onBackPressed() }


        // All four fields are required, so isValid stays false until card number, expiration, CVV
        // and cardholder name are all accepted. setup needs an AppCompatActivity, which is why the
        // activity is cast.
        requireView().card_form.cardRequired(true)
            .expirationRequired(true)
            .cvvRequired(true)
            .cardholderName(CardForm.FIELD_REQUIRED)
            .actionLabel("Purchase")
            .setup(requireActivity() as AppCompatActivity)

        val paymentClicks = RxView.clicks(requireView().secured_payment_button)
            .subscribe{
                // validate() marks bad fields on the form so the user sees why nothing was sent.
                requireView().card_form.validate()
                if (requireView().card_form.isValid) {
                    requireView().loader.visibility = View.VISIBLE
                    requireView().secured_payment_text.visibility = View.INVISIBLE
                    // The loader shows and the button is disabled so a second click cannot start
                    // another payment. Only a PaymentEnterSuccess or Error state turns them back.
                    requireView().secured_payment_button.isEnabled = false
                    // Expiration is sent as month followed by year, so month "08" and year "27"
                    // give "0827".
                    mViewModel.performPayment(
                        requireView().card_form.cardholderName,
                        requireView().card_form.israeliId,
                        requireView().card_form.cardNumber,
                        requireView().card_form.cvv,
                        requireView().card_form.expirationMonth + requireView().card_form.expirationYear
                    )
                }
                // The keyboard is hidden on every click, whether or not the form was valid.
                requireActivity().hideKeyboard()
            }

        observeViewModel()

        mDisposables.add(paymentClicks)
    }

    private fun observeViewModel() {
        // Observing with this fragment as the lifecycle owner stops updates once the fragment is
        // destroyed.
        mViewModel.liveData.observe(this, Observer { state ->
            when (state) {
                is PaymentViewState.PaymentEnterSuccess -> {
                    requireView().loader.visibility = View.GONE
                    requireView().secured_payment_text.visibility = View.VISIBLE
                    requireView().secured_payment_button.isEnabled = true
                }
                is PaymentViewState.Init -> {
                    // Maps the plan's int code to a subscription type, whose icon is set on
                    // package_type below.
                    val packageType = User.SubscriptionType.fromInt(state.planType)
                    requireView().title.text =
                        if (state.updateView) getString(R.string.edit_payment_details) else getString(R.string.add_payment_method)
                    // In edit mode the price, total and package type are hidden. Their text and
                    // icon are still set below.
                    if (state.updateView) {
                        requireView().price.visibility = View.GONE
                        requireView().total.visibility = View.GONE
                        requireView().package_type.visibility = View.GONE
                    }
                    // Shows the price with two decimals, so 49.9 is shown as the shekel symbol
                    // followed by "49.90".
                    requireView().price.text = getString(R.string.nis_symbol) + "%.2f".format(state.planPrice)
                    requireView().package_type.setCompoundDrawablesWithIntrinsicBounds(packageType.icon, 0, 0, 0)
                }
                is PaymentViewState.Error -> {
                    // Brings the button back the same way success does, then shows the error
                    // message in a dialog.
                    requireView().loader.visibility =View.GONE
                    requireView().secured_payment_button.isEnabled =true
                    requireView().secured_payment_text.visibility = View.VISIBLE
                    val dialog =
                        GeneralDialog.newInstance(getString(R.string.oops), state.message, R.drawable.ic_sad_bunny)
                    dialog.show(fragmentManager!!, "show")
                }
            }
        })
    }


    override fun onDestroy() {
        super.onDestroy()
        mDisposables.clear()
    }
}
