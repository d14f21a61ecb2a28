/*
 * Shows a logout confirmation dialog that logs the user out through the settings view model shared
 * with the host activity, then signs out of Google. Pressing logout calls the view model, and its
 * state stream drives the dialog. Loading shows the animation and disables the button. Error
 * restores the controls and opens an error dialog. Logout starts the Google sign-out, then tells
 * the listener and closes the dialog. Both click subscriptions go into one disposable container,
 * which is cleared when the dialog is destroyed.
 */
package com.ixranix.android.reco99fm.settings.profile

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.lifecycle.ViewModelProviders
import com.airbnb.lottie.LottieAnimationView
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.general.GeneralDialog
import com.ixranix.android.reco99fm.settings.SettingsViewModel
import com.ixranix.android.reco99fm.settings.SettingsViewState
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.jakewharton.rxbinding2.view.RxView
import com.zalrafen.infrastructure.mvvm.view.BaseDialog
import io.reactivex.disposables.CompositeDisposable

class LogoutDialog : BaseDialog<SettingsViewModel>() {
    /**
     * Holds the cancel and logout click subscriptions made in onViewCreated, so they stop reaching
     * the view model after onDestroy.
     */
    private val mDisposables = CompositeDisposable()
    /**
     * Optional: with no listener set, the logout still completes and the dialog simply closes.
     */
    var logoutListener: LogoutListener? = null

    override fun getLayout(): Int = R.layout.logout_dialog

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Fetched from the activity's store, so this dialog shares one SettingsViewModel instance
        // with the activity instead of getting its own.
        mViewModel = ViewModelProviders.of(requireActivity()).get(SettingsViewModel::class.java)
        // The dialog is the lifecycle owner, so state changes are only delivered to it while it is
        // at least started.
        mViewModel.mLiveData.observe(this) {
            when (it) {
                is SettingsViewState.Logout -> {
                    // These options ask for the web client's ID token and the email; the client
                    // built from them is the one that gets signed out.
                    val gso =
                        GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestIdToken(getString(R.string.default_web_client_id))
                            .requestEmail()
                            .build()
                    // Google sign-out must finish before the listener is told and the dialog
                    // closes; the callback is tied to the activity, so it is dropped if the
                    // activity stops first. The dialog may have been closed by then, and its view
                    // with it; the listener is told all the same, as the session has ended.
                    GoogleSignIn.getClient(context!!, gso).signOut().addOnCompleteListener(requireActivity()) {
                        view?.findViewById<LinearLayout>(R.id.logout_container)?.visibility = View.VISIBLE
                        view?.findViewById<LottieAnimationView>(R.id.loader)?.visibility = View.GONE
                        logoutListener?.onLogout()
                        this.dismissAllowingStateLoss()
                    }

                }
                is SettingsViewState.Loading -> {
                    // The container becomes INVISIBLE rather than GONE, so it keeps its space in
                    // the layout while the loader plays.
                    requireView().findViewById<LottieAnimationView>(R.id.loader).visibility = View.VISIBLE
                    requireView().findViewById<Button>(R.id.btn_logout).isEnabled = false
                    requireView().findViewById<LinearLayout>(R.id.logout_container).visibility = View.INVISIBLE
                }
                is SettingsViewState.Error -> {
                    requireView().findViewById<LinearLayout>(R.id.logout_container).visibility = View.VISIBLE
                    requireView().findViewById<LottieAnimationView>(R.id.loader).visibility = View.GONE
                    requireView().findViewById<Button>(R.id.btn_logout).isEnabled = true
                    // The controls were re-enabled just above, so the user can retry once this
                    // error dialog is closed.
                    GeneralDialog.newInstance(getString(R.string.oops), it.message, R.drawable.ic_sad_bunny)
                        .show(fragmentManager!!, "")
                }
            }
        }
        val cancel = RxView.clicks(requireView().findViewById<Button>(R.id.cancel_logout)).subscribe {
            this.dismissAllowingStateLoss()
        }
        val logout = RxView.clicks(requireView().findViewById<Button>(R.id.btn_logout)).subscribe {
            mViewModel.logout()
        }
        mDisposables.addAll(cancel, logout)
    }


    override fun initView(mRootView: ViewGroup) {

    }

    override fun getViewModelClass(): Class<SettingsViewModel> = SettingsViewModel::class.java

    /**
     * Clearing disposes both click subscriptions; the LiveData observer is removed by its
     * lifecycle owner.
     */
    override fun onDestroy() {
        super.onDestroy()
        mDisposables.clear()
    }

    companion object {
        fun newInstance(): LogoutDialog {
            return LogoutDialog()
        }
    }

    /**
     * Called after a completed Google sign-out, just before the dialog closes.
     */
    interface LogoutListener {
        fun onLogout()
    }
}
