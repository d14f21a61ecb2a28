/*
 * Shows one subscription plan page: a header image, a price line and either a buy/switch button or
 * a cancel button, all set from the arguments that newInstance packs. The ViewModel is taken from
 * the parent fragment, so this page and the parent share one ConversionViewModel and its liveData.
 * A click opens an ActionsDialog and, once confirmed, posts StartPayment to the shared liveData,
 * calls updateConversionPlan or calls cancelSubscription. While a request runs, the loader is
 * shown and the button text is made transparent. The observer hides the loader and restores white
 * text when UpdateSuccess, CancelSuccess or Error arrives.
 */
package com.ixranix.android.reco99fm.conversion

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.airbnb.lottie.LottieAnimationView
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.general.ActionsDialog
import com.ixranix.android.reco99fm.general.EcoProBaseFragment
import com.ixranix.android.reco99fm.general.utils.FontSpan
import com.ixranix.android.reco99fm.login.model.realmObject.User
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.disposables.CompositeDisposable

class ConversionPlanFragment : EcoProBaseFragment<ConversionViewModel>() {

    /**
     * Holds both click subscriptions so onDestroy can dispose them together.
     */
    val mDisposables = CompositeDisposable()
    /**
     * Plan type code read from the TYPE argument; it is compared against both PaymentPlan.PlanType
     * and User.SubscriptionType numeric values.
     */
    var mPlanType: Int = 0

    override fun getAnalyticsName(): String {
        return getString(R.string.conversion_event)
    }

    override fun getLayout() = R.layout.fragment_conversion_plan
    override fun getViewModelClass(): Class<ConversionViewModel> = ConversionViewModel::class.java

    override fun initView(mRootView: ViewGroup) {


        // Replaces the ViewModel with the one scoped to the parent fragment, so states posted here
        // reach observers of that shared instance; this throws if there is no parent fragment.
        mViewModel = ViewModelProviders.of(parentFragment!!).get(ConversionViewModel::class.java)

        // Arguments are required: a fragment created without newInstance throws here.
        mPlanType = arguments!!.getInt(TYPE)
        val price = arguments!!.getDouble(PRICE)
        val isCurrentPlan = arguments!!.getBoolean(IS_CURRENT_PLAN)
        val isUpdateView = arguments!!.getBoolean(IS_UPDATE_VIEW)

        initPriceText(price, mPlanType)

        // PRO and FAMILY also show the feature list, LITE shows only its header, and any other
        // type keeps the layout's defaults.
        when (mPlanType) {
            PaymentPlan.PlanType.PRO.numeric -> {
                view!!.findViewById<ImageView>(R.id.header_image).setImageResource(R.drawable.pro_header_new)
                view!!.findViewById<LinearLayout>(R.id.ll_features_family_or_pro).visibility = View.VISIBLE
            }
            PaymentPlan.PlanType.LITE.numeric -> {
                view!!.findViewById<ImageView>(R.id.header_image).setImageResource(R.drawable.pro_lite_header_new)
            }

            PaymentPlan.PlanType.FAMILY.numeric -> {
                view!!.findViewById<ImageView>(R.id.header_image).setImageResource(R.drawable.pro_family_header_new)
                view!!.findViewById<LinearLayout>(R.id.ll_features_family_or_pro).visibility = View.VISIBLE
            }
        }

        view!!.findViewById<TextView>(R.id.btn_convinced).text = getString(if(isUpdateView) R.string.move_to_package else R.string.convinced)
        // The current plan shows only the cancel button and any other plan only the buy button;
        // INVISIBLE keeps the hidden button's space in the layout.
        view!!.findViewById<TextView>(R.id.cancel_package).visibility = if (isCurrentPlan) View.VISIBLE else View.INVISIBLE
        view!!.findViewById<TextView>(R.id.btn_convinced).visibility = if (isCurrentPlan) View.INVISIBLE else View.VISIBLE



        val cancelPlanClickDisposable = RxView.clicks(view!!.findViewById<TextView>(R.id.cancel_package))
                .subscribe {
                    // The warning that members also leave is added only for FAMILY_PRO; other
                    // types get an empty message.
                    val actionsDialog = ActionsDialog.newInstance(image = R.drawable.broken_heart, title = getString(R.string.are_you_sure_cancel_plan), message = if(mPlanType == User.SubscriptionType.FAMILY_PRO.numeric) getString(R.string.member_will_also_leave) else "", actionText = getString(R.string.stop), cancelText = getString(R.string.actually_no))
                    actionsDialog.setActionListener(object : ActionsDialog.ActionsListener {
                        override fun onAction() {
                            // The loader stays up and the text stays transparent until the
                            // observer sees CancelSuccess or Error.
                            view!!.findViewById<LottieAnimationView>(R.id.loader).visibility = View.VISIBLE
                            view!!.findViewById<TextView>(R.id.cancel_package).setTextColor(Color.TRANSPARENT)
                            mViewModel.cancelSubscription()
                        }

                        override fun onCancel() {

                        }
                    })
                    actionsDialog.show(childFragmentManager, "")
                }

        val paymentClickDisposable = RxView.clicks(view!!.findViewById<TextView>(R.id.btn_convinced))
                .subscribe {
                    // On the update screen a confirmation dialog comes first; otherwise the click
                    // goes straight to payment with this page's type and price.
                    if (isUpdateView) {

                        val title = getString(
                             if(mPlanType == User.SubscriptionType.FAMILY_PRO.numeric) R.string.lets_join_the_fam
                            else R.string.prefer_this_plan
                        )

                        // The dialog image comes from the subscription type's headerIcon, and
                        // FAMILY_PRO gets join-the-family wording instead of replace-plan wording.
                        val actionsDialog = ActionsDialog.newInstance(image = User.SubscriptionType.fromInt(mPlanType).headerIcon, title = title, actionText = getString(if(mPlanType == User.SubscriptionType.FAMILY_PRO.numeric) R.string.i_think_so else R.string.yes_replace), cancelText = getString(R.string.actually_no), isPositive = true)
                        actionsDialog.setActionListener(object : ActionsDialog.ActionsListener {
                            override fun onAction() {
                                if (isUpdateView)
                                    initPlanSubscription()
                                else
                                    mViewModel.liveData.postValue(ConversionViewState.StartPayment(mPlanType, price))
                            }

                            override fun onCancel() {

                            }
                        })
                        actionsDialog.show(childFragmentManager, "")
                    } else
                        mViewModel.liveData.postValue(ConversionViewState.StartPayment(mPlanType, price))


                }

        // Observes with the fragment as lifecycle owner, so each page reacts to every state posted
        // to the shared liveData, not only to the ones it caused; states without a branch, such as
        // Loading, are ignored.
        mViewModel.liveData.observe(this, Observer {
            when (it) {
                is ConversionViewState.UpdateSuccess -> {
                    view!!.findViewById<LottieAnimationView>(R.id.loader).visibility = View.GONE
                    view!!.findViewById<TextView>(R.id.btn_convinced).setTextColor(Color.WHITE)
                }
                is ConversionViewState.CancelSuccess -> {
                    view!!.findViewById<LottieAnimationView>(R.id.loader).visibility = View.GONE
                    view!!.findViewById<TextView>(R.id.cancel_package).setTextColor(Color.WHITE)
                }
                is ConversionViewState.Error -> {
                    view!!.findViewById<LottieAnimationView>(R.id.loader).visibility = View.GONE
                    view!!.findViewById<TextView>(R.id.btn_convinced).setTextColor(Color.WHITE)
                }
            }
        })
        mDisposables.addAll(cancelPlanClickDisposable, paymentClickDisposable)
    }


    /**
     * Shows the loader and hides the button text, then asks the ViewModel to switch to mPlanType;
     * the observer undoes both on UpdateSuccess or Error.
     */
    private fun initPlanSubscription() {
        view!!.findViewById<LottieAnimationView>(R.id.loader).visibility = View.VISIBLE
        view!!.findViewById<TextView>(R.id.btn_convinced).setTextColor(Color.TRANSPARENT)

        mViewModel.updateConversionPlan(mPlanType)
    }


    /**
     * Whole prices print without decimals and others with two: 30.0 gives "30", while 29.9 gives
     * "29.90" because Math.round(29.9) is 30, which differs from the price.
     */
    fun initPriceText(price: Double, planType: Int) {
        var priceText = price.toInt().toString()
        if(Math.round(price).toDouble() != price)
            priceText =  String.format("%.2f", price)

        val textToTrim: SpannableString


        // For FAMILY the first line shows the per-member price, price divided by
        // FAMILY_TOTAL_USERS: 100.0 gives "20" and 99.9 gives "19.98"; the second line, in
        // parentheses, carries the member count and the total.
        if( planType == PaymentPlan.PlanType.FAMILY.numeric ){

            // The family plan price is shown per member
            val individualPriceValue = price / FAMILY_TOTAL_USERS
            var individualPrice = individualPriceValue.toInt().toString()
            val trimFont = ResourcesCompat.getFont(requireActivity(), R.font.heebo_regular)

            if(Math.round(individualPriceValue).toDouble() != individualPriceValue)
                individualPrice = String.format("%.2f", individualPriceValue)

            val name = "($FAMILY_TOTAL_USERS ${getString(R.string.subscribers)} ${getString(R.string.shekel)} $priceText${getString(R.string.saving_75)})"
            val full = getString(R.string.shekel) + individualPrice + " " + getString(R.string.per_month_per_user) + "\n" + name
            textToTrim = SpannableString(full)
            val start = full.indexOf(name)

            textToTrim.setSpan(AbsoluteSizeSpan(15, true), start, full.length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
            textToTrim.setSpan(ForegroundColorSpan(ContextCompat.getColor(requireActivity(), R.color.white_op_50)), start, full.length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
            textToTrim.setSpan(FontSpan(trimFont), start, full.length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
            // Shrinks only the newline character itself to 30% of its size.
            textToTrim.setSpan(RelativeSizeSpan(0.3f), full.lastIndexOf("\n"), full.lastIndexOf("\n") + 1, 0)
        }
        else{
            // Plans other than FAMILY get a plain two-line text with no spans.
            val full = getString(R.string.only) + " " + getString(R.string.shekel) + priceText + " " + getString(R.string.per_month) + "\n" + getString(R.string.without_obligation)
            textToTrim = SpannableString(full)
        }

        view!!.findViewById<TextView>(R.id.tv_price).setText(textToTrim, TextView.BufferType.SPANNABLE)
    }

    /**
     * Any returning activity result, whatever its request or result code, starts the plan update.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        initPlanSubscription()
    }

    override fun onDestroy() {
        super.onDestroy()
        // clear disposes both click subscriptions and leaves the container reusable.
        mDisposables.clear()
    }

    companion object {
        const val PAYMENT_DETAILS_CODE = 8754
        const val TYPE = "type"
        const val PRICE = "price"
        const val IS_CURRENT_PLAN = "is_current_plan"
        const val IS_UPDATE_VIEW = "is_update_view"
        /**
         * Divisor for the per-member family price, and the member count shown in the family text.
         */
        const val FAMILY_TOTAL_USERS = 5


        /**
         * Packs the four values into the arguments bundle that initView reads; isCurrentPlan
         * defaults to false.
         */
        fun newInstance(type: Int, price: Double, isCurrentPlan: Boolean = false, isUpdateView: Boolean): ConversionPlanFragment {
            val fragment = ConversionPlanFragment()
            val bundle = Bundle()
            bundle.putInt(TYPE, type)
            bundle.putDouble(PRICE, price)
            bundle.putBoolean(IS_CURRENT_PLAN, isCurrentPlan)
            bundle.putBoolean(IS_UPDATE_VIEW, isUpdateView)
            fragment.arguments = bundle
            return fragment
        }
    }
}
