/*
 * Collects an email address, checks its format locally and asks the shared LogisterViewModel to
 * send to it. Text changes enable or disable the continue button. A tap on continue either marks
 * the field as invalid or starts the send and shows a loader. The result comes back as
 * EmailLoginViewState through onChanged, which either navigates to the confirmation screen or
 * restores the button. Subscriptions live in mDisposables, and the LiveData observer is removed
 * when the view is destroyed.
 */
package com.ixranix.android.reco99fm.login.view

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.NavHostFragment
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.general.extensions.hideKeyboard
import com.ixranix.android.reco99fm.general.extensions.isEmailValid
import com.ixranix.android.reco99fm.general.extensions.showKeyboard
import com.ixranix.android.reco99fm.login.viewModel.LogisterViewModel
import com.jakewharton.rxbinding2.view.RxView
import com.jakewharton.rxbinding2.widget.RxTextView
import com.zalrafen.infrastructure.mvvm.view.SimpleFragment
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.enter_email_layout.*

class EnterEmailFragment(@LayoutRes private val layout: Int = R.layout.enter_email_layout) : SimpleFragment(), Observer<EmailLoginViewState> {
    override fun getLayout(): Int = layout
    private val mDisposables = CompositeDisposable()
    // Stays 0 until initView resolves the color, so toggleContinue must not run before that.
    private var mDisabledGrey: Int = 0
    lateinit var viewModel: LogisterViewModel

    override fun initView(mRootView: ViewGroup) {
        viewModel = ViewModelProviders.of(lifecycleActivity!!).get(LogisterViewModel::class.java)
        mDisabledGrey = ContextCompat.getColor(lifecycleActivity!!, R.color.disabled_grey)
        val continueDisposable = RxView.clicks(continue_email).subscribe{
            sendEmailIfValid()
        }
        // RxTextView emits the current text on subscribe, so an empty field starts with continue
        // disabled.
        val inputDisposable = RxTextView.textChanges(enter_email_input).subscribe {
            toggleContinue(it.isEmpty())
        }
        val closeDisposable = RxView.clicks(close).subscribe{
            requireActivity().hideKeyboard()
            NavHostFragment.findNavController(this).navigateUp()
        }
        val clearDisposable = RxView.clicks(clear_email).subscribe {
            enter_email_input.text.clear()
        }

        // LiveData hands over its latest value at once, so a state left by an earlier send is
        // handled here too.
        viewModel.mLiveData.observe(this, this)
        enter_email_input.requestFocus()
        showKeyboard(lifecycleActivity!!, enter_email_input)
        mDisposables.addAll(inputDisposable, continueDisposable, closeDisposable, clearDisposable)
    }

    // Empty text greys and disables continue and hides the clear button. Any non-empty text
    // enables it and also wipes the invalid-email styling, so typing one character after a failed
    // check removes the red border. Emptying the field does not reset that styling.
    private fun toggleContinue(shouldDisable: Boolean) {
        continue_email.setTextColor(if (shouldDisable) mDisabledGrey else Color.WHITE)
        continue_email.isEnabled = !shouldDisable
        clear_email.visibility = if (shouldDisable) View.GONE else View.VISIBLE

        if (!shouldDisable) {
            invalid_email.visibility = View.INVISIBLE
            enter_email_input.setBackgroundResource(R.drawable.eco_border_transparent)
            enter_email_input.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }
    }

    private fun sendEmailIfValid() {
        val emailText = enter_email_input.text
        if (!emailText.isEmailValid()) {
            invalid_email.visibility = View.VISIBLE
            enter_email_input.setBackgroundResource(R.drawable.eco_border_red)
            enter_email_input.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.warning, 0)
        } else {
            viewModel.sendEmail(enter_email_input.text.toString())
            requireActivity().hideKeyboard(enter_email_input)
            loader.visibility = View.VISIBLE
            // The button stays disabled with an empty label while the loader shows. EmailSentFails
            // restores it, and typing also re-enables it through toggleContinue, though without
            // the label.
            continue_email.isEnabled = false
            continue_email.text = ""
        }
    }

    // EmailSent moves on to the confirmation screen; EmailSentFails hides the loader and
    // re-enables the button with its label back.
    override fun onChanged(t: EmailLoginViewState?) {
        when (t) {
            is EmailLoginViewState.EmailSent -> {
                requireActivity().hideKeyboard()
                NavHostFragment.findNavController(this).navigate(R.id.action_enterEmailFragment_to_confirmEmailFragment)
            }

            is EmailLoginViewState.EmailSentFails -> {
                requireActivity().hideKeyboard()
                loader.visibility = View.GONE
                continue_email.isEnabled = true
                continue_email.text = getString(R.string.continue_)
                enter_email_input.visibility = View.VISIBLE
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // clear, rather than dispose, keeps the container usable when initView adds subscriptions
        // for a new view.
        mDisposables.clear()
        viewModel.mLiveData.removeObservers(this)
    }
}
