/*
 * Shows the address an email was sent to and offers four actions: resend it, open a mail app, go
 * back to change the address, or return to the lobby screen. It takes the activity-scoped
 * LogisterViewModel that EnterEmailFragment also uses, so the email and the LiveData of
 * EmailLoginViewState are shared between the two screens. initView binds the clicks with RxView.
 * State changes arrive through onChanged, which only toggles the resent confirmation.
 */
package com.ixranix.android.reco99fm.login.view

import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.NavHostFragment
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.general.extensions.openGmail
import com.ixranix.android.reco99fm.login.viewModel.LogisterViewModel
import com.jakewharton.rxbinding2.view.RxView
import com.zalrafen.infrastructure.mvvm.view.SimpleFragment
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.email_confirmation_layout.*

class EmailConfirmationFragment(@LayoutRes private val layout: Int = R.layout.email_confirmation_layout) : SimpleFragment(), Observer<EmailLoginViewState> {
    override fun getLayout(): Int = layout
    lateinit var mViewModel: LogisterViewModel
    val disposables = CompositeDisposable()

    override fun initView(mRootView: ViewGroup) {
        mViewModel = ViewModelProviders.of(lifecycleActivity!!).get(LogisterViewModel::class.java)

        val resendDisposable = RxView.clicks(resend_email).subscribe {
            mViewModel.resend()
        }
        val openEmailDisposable = RxView.clicks(open_email_app).subscribe {
            openGmail(lifecycleActivity!!)
        }
        val changeEmailDisposable = RxView.clicks(change_email).subscribe {
            // Pops back to whichever screen navigated here, rather than navigating forward to a
            // new copy of it.
            NavHostFragment.findNavController(this).popBackStack()
        }
        val backDisposable = RxView.clicks(back_to_lobby).subscribe {
            NavHostFragment.findNavController(this).navigate(R.id.action_confirmEmailFragment_to_logisterFragment)
        }

        user_email.text = mViewModel.mEmail
        // Drops any registration this fragment already holds before observing, so the observer is
        // attached once per view.
        mViewModel.mLiveData.removeObservers(this)
        mViewModel.mLiveData.observe(this, this)
        // Resetting the shared state to None hides the resent marks. It also replaces a lingering
        // EmailSent, which EnterEmailFragment would otherwise receive again when it re-observes
        // and would navigate forward on.
        mViewModel.mLiveData.postValue(EmailLoginViewState.None)
        disposables.addAll(resendDisposable, openEmailDisposable, changeEmailDisposable, backDisposable)
    }

    // EmailSent, EmailSentFails and null leave the views untouched.
    override fun onChanged(t: EmailLoginViewState?) {
        when (t) {
            is EmailLoginViewState.EmailResent -> {
                email_resent.visibility = View.VISIBLE
                success_icon.visibility = View.VISIBLE
            }

            is EmailLoginViewState.None -> {
                email_resent.visibility = View.INVISIBLE
                success_icon.visibility = View.INVISIBLE
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mViewModel.mLiveData.removeObservers(this)
    }
}
