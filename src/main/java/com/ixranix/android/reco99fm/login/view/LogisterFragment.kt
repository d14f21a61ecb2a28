/*
 * Runs the sign-up screen, where the user must tick an agreement box before signing in with
 * Facebook, Google or email. Ticking the box marks the three buttons as selected, and each
 * throttled click handler checks that flag before it starts its flow or shakes the agreement text.
 * Facebook and Google results come back through onActivityResult and become a Firebase credential.
 * That credential is paired with an id token from the view model and sent to its login method
 * through one shared observer. The view model's liveData states then swap the buttons for a
 * loader, fade the loader out and route onward, or show an error dialog.
 */
package com.ixranix.android.reco99fm.login.view

import android.animation.Animator
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.navigation.fragment.NavHostFragment
import com.airbnb.lottie.LottieAnimationView
import com.ixranix.android.reco99fm.OnBoarding.view.activity.OnBoardingActivity
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.RadioEco99fmMain
import com.ixranix.android.reco99fm.general.GeneralDialog
import com.ixranix.android.reco99fm.general.extensions.fireEvent
import com.ixranix.android.reco99fm.general.extensions.resolveError
import com.ixranix.android.reco99fm.general.utils.EcoPreferences
import com.ixranix.android.reco99fm.general.utils.FontSpan
import com.ixranix.android.reco99fm.general.utils.NavigationUtils
import com.ixranix.android.reco99fm.login.viewModel.LogisterRequestWrapper
import com.ixranix.android.reco99fm.login.viewModel.RegistrationViewModel
import com.ixranix.android.reco99fm.login.viewModel.viewState.RegistrationViewState
import com.ixranix.android.reco99fm.settings.ApproveMailingActivity
import com.ixranix.android.reco99fm.splash.network.login.request.LogisterRequest
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.jakewharton.rxbinding2.view.RxView
import com.zalrafen.infrastructure.mvvm.view.BaseFragment
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

/**
 * The fields set in initView and its helpers belong to the current view, and every Rx chain the
 * fragment starts is added to mDisposable, which onDestroyView clears.
 */
class LogisterFragment : BaseFragment<RegistrationViewModel>() {
    /**
     * Set by initFireBase and used by both credential sign-ins and by the Facebook photo lookup.
     */
    private lateinit var auth: FirebaseAuth
    private var mGoogleSignInClient: GoogleSignInClient? = null
    /**
     * Created in initFireBase before initFacebook registers the login button with it;
     * onActivityResult forwards every result other than RC_SIGN_IN here.
     */
    private var mCallbackManager: CallbackManager? = null
    /**
     * Recreated on each initView and cleared in onDestroyView, so login chains started for one
     * view are disposed with that view.
     */
    private lateinit var mDisposable: CompositeDisposable
    /**
     * Played on the agreement text whenever a sign-in button is tapped while the box is unticked.
     */
    private lateinit var shakeAnimation: Animation
    /**
     * The SDK login button, which the fl_facebook frame clicks on the user's behalf once the
     * agreement is ticked.
     */
    private lateinit var mFacebookButton: LoginButton

    /**
     * Base step in milliseconds for the intro: each stage waits a multiple of it and then fades
     * over it.
     */
    private val DURATION = 800L

    companion object {
        /**
         * Request code for the Google sign-in activity; onActivityResult routes on it.
         */
        const val RC_SIGN_IN = 100
        /**
         * Read permissions that initFacebook asks the Facebook button for.
         */
        const val EMAIL = "email"
        const val PROFILE = "public_profile"
        const val RETURN_TO = "return_to"
        const val MAIN = "main"
        const val OPEN_PLAYER = "open_player"
        const val PLAYLIST = "playlist"

    }

    override fun getLayout(): Int {
        return R.layout.fragment_logister
    }

    override fun getViewModelClass(): Class<RegistrationViewModel> = RegistrationViewModel::class.java

    /**
     * The order matters: initFireBase must create mCallbackManager before initFacebook registers
     * the button with it, and mDisposable must exist before initClicks adds its subscriptions.
     */
    override fun initView(mRootView: ViewGroup) {

        mDisposable = CompositeDisposable()
        shakeAnimation = AnimationUtils.loadAnimation(requireActivity(), R.anim.shake_animation)
        initFireBase()
        initClicks()
        initFacebook()
        initGoogle()
        requireView().findViewById<ImageView>(R.id.close).setOnClickListener {
            // Closing finishes the whole activity, not just this fragment.
            this.requireActivity().finish()
        }

        // The observer is tied to the view's lifecycle, as initView runs again for each new view,
        // and re-finds every view through requireView on each state.
        mViewModel.liveData.observe(viewLifecycleOwner, {
            // SignInSuccess only fires an analytics event; Loading, Success and Error drive the
            // loader and the button row.
            when (it) {
                is RegistrationViewState.SignInSuccess -> {
                    fireEvent(this,
                        getString(
                            if (it.signInMethod == RegistrationViewModel.SignInMethod.Facebook) R.string.sign_in_facebook else R.string.sign_in_google
                        )
                    )
                }
                is RegistrationViewState.Loading -> {
                    showLoader()
                }
                is RegistrationViewState.Success -> {
                    // The loader fades out first, and proceed runs only when that fade ends.
                    requireView().findViewById<LottieAnimationView>(R.id.loader).animateAndProceed()
                }
                is RegistrationViewState.Error -> {
                    // resolveError turns the throwable into the text the dialog shows.
                    showGeneralError(it.t.resolveError())
                }

            }
        })


        animateElements()
    }

    private fun showGeneralError(message: String?) {
        // Brings the button row back and removes the loader, so the user can try again after the
        // dialog.
        requireView().findViewById<LinearLayout>(R.id.ll_register_with_fc_or_google).visibility = View.VISIBLE
        requireView().findViewById<LottieAnimationView>(R.id.loader).visibility = View.GONE
        // Callers pass resolveError's text, so the message is never null.
        GeneralDialog.newInstance(getString(R.string.oops), message!!, R.drawable.ic_sad_bunny)
            .show(requireFragmentManager(), "")
    }

    /**
     * INVISIBLE, unlike GONE, keeps the hidden views' space, so the surrounding layout does not
     * shift while the loader shows.
     */
    private fun showLoader() {
        requireView().findViewById<LinearLayout>(R.id.ll_register_with_fc_or_google).visibility = View.INVISIBLE
        requireView().findViewById<CheckBox>(R.id.i_agree_checkbox).visibility = View.INVISIBLE
        requireView().findViewById<TextView>(R.id.i_approve_text).visibility = View.INVISIBLE
        requireView().findViewById<LottieAnimationView>(R.id.loader).visibility = View.VISIBLE
    }

    /**
     * Fades the view to transparent over 400 ms and calls proceed from onAnimationEnd; the other
     * listener callbacks do nothing.
     */
    private fun LottieAnimationView.animateAndProceed() {
        animate().alpha(0f).setDuration(400L).setListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {

            }

            override fun onAnimationEnd(animation: Animator) {
                proceed()
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationStart(animation: Animator) {
            }

        }).start()
    }

    /**
     * Picks the next screen in a fixed order: unfinished onboarding first, then the mailing
     * approval screen when hasSeenApproval is false, else the main screen. Each branch forwards
     * the SCREEN extra of the launching intent, finishes this activity and applies the long fade
     * transition. For example, a user who finished onboarding but has not seen approval lands on
     * ApproveMailingActivity.
     */
    private fun proceed() {
        val isFinishedOnboarding = mViewModel.isFinishedOnBoarding()
        val shouldProceedToPushNotificationsApproval = mViewModel.hasSeenApproval()
        when {
            !isFinishedOnboarding -> {
                NavigationUtils.goToActivityWithScreen(lifecycleActivity, OnBoardingActivity::class.java, requireActivity().intent.getStringExtra(RadioEco99fmMain.SCREEN))
                lifecycleActivity?.finish()
                requireActivity().overridePendingTransition(R.anim.longer_fade_in, R.anim.longer_fade_out)
            }
            !shouldProceedToPushNotificationsApproval -> {
                NavigationUtils.goToActivityWithScreen(lifecycleActivity, ApproveMailingActivity::class.java, requireActivity().intent.getStringExtra(
                    RadioEco99fmMain.SCREEN))
                lifecycleActivity?.finish()
                requireActivity().overridePendingTransition(R.anim.longer_fade_in, R.anim.longer_fade_out)
            }
            else -> {
                NavigationUtils.main(lifecycleActivity, true, requireActivity().intent.getStringExtra(RadioEco99fmMain.SCREEN))
                lifecycleActivity?.finish()
                requireActivity().overridePendingTransition(R.anim.longer_fade_in, R.anim.longer_fade_out)
            }
        }

    }

    /**
     * Staggers the intro: the logo starts at 800 ms, the next image at 1600 ms and the prompt at
     * 2400 ms. The button row, agreement text and checkbox start together at 3200 ms, and each
     * view fades over 800 ms.
     */
    private fun animateElements() {

        requireView().findViewById<ImageView>(R.id.iv_logo).animate().setStartDelay(DURATION * 1).alpha(1f).setDuration(DURATION).start()
        requireView().findViewById<ImageView>(R.id.iv_sounds_like_this).animate().setStartDelay(DURATION * 2).alpha(1f)
            .setDuration(DURATION).start()
        requireView().findViewById<TextView>(R.id.tv_enter_with).animate().setStartDelay(DURATION * 3).alpha(1f).setDuration(DURATION).start()
        // The row stops at half opacity, the same value the checkbox listener uses for the
        // unticked state, so it looks locked until the box is ticked.
        requireView().findViewById<LinearLayout>(R.id.ll_register_with_fc_or_google).animate().setStartDelay(DURATION * 4).alpha(0.5f)
            .setDuration(DURATION).start()
        requireView().findViewById<TextView>(R.id.i_approve_text).animate().setStartDelay(DURATION * 4).alpha(1f).setDuration(DURATION).start()
        requireView().findViewById<CheckBox>(R.id.i_agree_checkbox).animate().setStartDelay(DURATION * 4).alpha(1f).setDuration(DURATION).start()
    }


    /** Google logic  */
    private fun initGoogle() {
        // Requesting the id token with the web client id is what fills acct.idToken for the
        // Firebase credential later; requestEmail fills the acct.email that goes into the login
        // request.
        val gso: GoogleSignInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken(getString(R.string.default_web_client_id)).requestEmail().build()
        mGoogleSignInClient = GoogleSignIn.getClient(requireContext(), gso)
    }

    /** Facebook logic  */
    private fun initFacebook() {
        mFacebookButton = requireView().findViewById(R.id.btn_facebook_login)
        mFacebookButton.setReadPermissions(EMAIL, PROFILE)
        // setFragment makes the SDK start its login from this fragment, so the result returns to
        // this fragment's onActivityResult, which hands it to mCallbackManager.
        mFacebookButton.setFragment(this)
        mFacebookButton.registerCallback(mCallbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                Log.d("Eco99FM", "facebook:onSuccess:$loginResult")
                // Only success moves on; cancel and error are logged and leave the screen as it
                // was.
                handleFacebookAccessToken(loginResult.accessToken)
            }

            override fun onCancel() {
                Log.d("Eco99FM", "facebook:onCancel")
            }

            override fun onError(error: FacebookException) {
                Log.d("Eco99FM", "facebook:onError", error)
            }
        })
    }

    private fun initFireBase() {
        auth = FirebaseAuth.getInstance()
        mCallbackManager = CallbackManager.Factory.create()
    }

    private fun initClicks() {
        // Allows  registration by Facebook only if agreement is checked
        val facebookDisposable = RxView.clicks(requireView().findViewById<FrameLayout>(R.id.fl_facebook)).throttleFirst(500, TimeUnit.MILLISECONDS).subscribe {
            // isSelected mirrors the checkbox, because the checkbox's change listener below sets
            // it.
            if (requireView().findViewById<FrameLayout>(R.id.fl_facebook).isSelected) {
                mFacebookButton.performClick()
            } else {
                requireView().findViewById<TextView>(R.id.i_approve_text).startAnimation(shakeAnimation)
            }
        }
        // Allows  registration by Email only if agreement is checked
        val enterWithEmailDisposable = RxView.clicks(requireView().findViewById<ImageView>(R.id.iv_email))
            .throttleFirst(500, TimeUnit.MILLISECONDS).subscribe {
                if (requireView().findViewById<ImageView>(R.id.iv_email).isSelected) {
                    // Goes to the email form; the box is unticked so the buttons are locked again
                    // when the user returns.
                    NavHostFragment.findNavController(this).navigate(R.id.action_logisterFragment_to_enterEmailFragment)
                    // Unticking fires the checkbox listener, which sets the row's alpha to 0.5, so
                    // the row must be set to 0 after this line and not before it.
                    requireView().findViewById<CheckBox>(R.id.i_agree_checkbox).isChecked = false
                    requireView().findViewById<LinearLayout>(R.id.ll_register_with_fc_or_google).alpha = 0f
                } else {
                    requireView().findViewById<TextView>(R.id.i_approve_text).startAnimation(shakeAnimation)
                }
            }
        // Allows  registration by Google only if agreement is checked
        val googleDisposable = RxView.clicks(requireView().findViewById<View>(R.id.iv_google)).throttleFirst(500, TimeUnit.MILLISECONDS).subscribe {
            if (requireView().findViewById<View>(R.id.iv_google).isSelected) {
                // Opens the Google account picker; its result comes back through onActivityResult
                // with RC_SIGN_IN.
                signInWithGoogle()
            } else {
                requireView().findViewById<TextView>(R.id.i_approve_text).startAnimation(shakeAnimation)
            }
        }
        initDisclaimerText()
        // This listener is the only place that sets the selected flags the three click handlers
        // check, and it also gives the row its opacity of 1 or 0.5.
        requireView().findViewById<CheckBox>(R.id.i_agree_checkbox).setOnCheckedChangeListener { _, isChecked ->
            requireView().findViewById<LinearLayout>(R.id.ll_register_with_fc_or_google).alpha = if (isChecked) 1f else 0.5f
            requireView().findViewById<FrameLayout>(R.id.fl_facebook).isSelected = isChecked
            requireView().findViewById<View>(R.id.iv_google).isSelected = isChecked
            requireView().findViewById<ImageView>(R.id.iv_email).isSelected = isChecked
        }
        // Added so that onDestroyView's clear stops these click streams along with the view.
        mDisposable.addAll(facebookDisposable, enterWithEmailDisposable, googleDisposable)
    }

    /**
     * Sends the page title, an html file name and IS_HTML to TitleContentFragment as navigation
     * arguments. It then unticks the box, so the user must agree again on return.
     */
    private fun goToTermsOrPrivacy(isTerms: Boolean) {
        val bundle = Bundle()
        bundle.putString(TitleContentFragment.TITLE, getString(if (isTerms) R.string.terms else R.string.privacy_policy))
        bundle.putString(TitleContentFragment.CONTENT, if (isTerms) "terms_new.html" else "conditions_new.html")
        bundle.putBoolean(TitleContentFragment.IS_HTML, true)
        NavHostFragment.findNavController(this).navigate(R.id.action_logisterFragment_to_termsAndConditionsFragment, bundle)
        requireView().findViewById<CheckBox>(R.id.i_agree_checkbox).isChecked = false
        requireView().findViewById<LinearLayout>(R.id.ll_register_with_fc_or_google).alpha = 0f
    }

    private fun initDisclaimerText() {
        // The spans use fixed character offsets into the i_approve string, 9 to 20 and 22 to 38
        // with the end excluded, so any change to that string's text means moving these offsets.
        val ss = SpannableString(getString(R.string.i_approve))
        ss.setSpan(ForegroundColorSpan(ContextCompat.getColor(requireActivity(), R.color.turquoise)), 9, 20, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val font: Typeface? = ResourcesCompat.getFont(requireActivity(), R.font.heebo_bold)
        ss.setSpan(FontSpan(font), 9, 20, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        ss.setSpan(object : ClickableSpan() {
            override
            fun onClick(widget: View) {
                fireEvent(this@LogisterFragment, getString(R.string.privacy_policy_event))
                // The first link fires the privacy event but opens the terms page, and the second
                // does the reverse.
                goToTermsOrPrivacy(true)
            }
        }, 9, 20, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        ss.setSpan(ForegroundColorSpan(ContextCompat.getColor(requireActivity(), R.color.turquoise)), 22, 38, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        ss.setSpan(FontSpan(font), 22, 38, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        ss.setSpan(object : ClickableSpan() {
            override
            fun onClick(widget: View) {
                fireEvent(this@LogisterFragment, getString(R.string.terms_of_use_event))
                goToTermsOrPrivacy(false)
            }
        }, 22, 38, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        // LinkMovementMethod is what passes taps on the text to the ClickableSpans; without it the
        // links would not respond.
        requireView().findViewById<TextView>(R.id.i_approve_text).setText(ss, TextView.BufferType.SPANNABLE)
        requireView().findViewById<TextView>(R.id.i_approve_text).movementMethod = LinkMovementMethod.getInstance()
    }

    private fun toggleButtons(areEnabled: Boolean) {
        requireView().findViewById<FrameLayout>(R.id.fl_facebook).alpha = if (areEnabled) 1f else 0.4f
        requireView().findViewById<View>(R.id.iv_google).alpha = if (areEnabled) 1f else 0.4f
        requireView().findViewById<ImageView>(R.id.iv_email).alpha = if (areEnabled) 1f else 0.4f
        requireView().findViewById<FrameLayout>(R.id.fl_facebook).isSelected = areEnabled
        requireView().findViewById<View>(R.id.iv_google).isSelected = areEnabled
        requireView().findViewById<ImageView>(R.id.iv_email).isSelected = areEnabled
    }

    /**
     * Any request code other than RC_SIGN_IN goes to the Facebook callback manager, which drives
     * the FacebookCallback set up in initFacebook.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RC_SIGN_IN) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                // Google Sign In was successful, authenticate with Firebase
                val account = task.getResult(ApiException::class.java)!!
                fireBaseAuthWithGoogle(account)
            } catch (e: ApiException) {
                // Nothing else changes on screen, because Loading is posted only after the id
                // token arrives in fireBaseAuthWithGoogle, so the buttons are still showing.
                Log.w("Eco99FM", "Google sign in failed", e)
            }
        } else {
            // Pass the activity result back to the Facebook SDK
            mCallbackManager?.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Shows the loader at once, waits for an id token from the view model, then signs in to
     * Firebase with the Facebook token. A profile email yields a login request with the user's
     * photo url and that id token. No email logs the user out and shows the missing-email dialog,
     * and a failed sign-in reaches the observer's onError and its dialog.
     */
    private fun handleFacebookAccessToken(token: AccessToken) {
        Log.d("Eco99FM", "handleFacebookAccessToken:$token")
        mViewModel.liveData.postValue(RegistrationViewState.Loading)
        val credential = FacebookAuthProvider.getCredential(token.token)
        // flatMap starts one Firebase sign-in for each id token that the view model's observable
        // emits.
        createIdTokenObservable().flatMap { idToken ->
            Observable.create<LogisterRequestWrapper> { emitter ->
                auth.signInWithCredential(credential).addOnCompleteListener(requireActivity()) { task ->
                    if (task.isSuccessful) {
                        fireEvent(this@LogisterFragment, getString(R.string.sign_in_facebook))
                        Log.d("Eco99FM", "signInWithCredential:success")
                        val email = task.result?.additionalUserInfo?.profile?.get("email")
                        // No value is emitted on this path; the dialog puts the buttons back in
                        // place of the loader shown by the Loading state.
                        if (email != null) {
                            val photoUrl = auth.currentUser!!.photoUrl
                            emitter.onNext(LogisterRequestWrapper(LogisterRequest(email.toString(), photoUrl.toString(), idToken), RegistrationViewModel.SignInMethod.Facebook))
                        } else {
                            mViewModel.logOut()
                            showErrorDialog()
                        }
                    } else {
                        // If sign in fails, display a message to the user.
                        emitter.onError(task.exception!!)
                    }
                }
            }
        }.subscribe(createLoginObserver())
    }

    /**
     * Both sign-in paths wait on this observable's token before they call Firebase.
     */
    private fun createIdTokenObservable() = mViewModel.createIdTokenObservable()

    private fun showErrorDialog() {
        showGeneralError(getString(R.string.we_could_not_find_an_email_in_your_facebook_account))
    }

    /** Google  */
    private fun signInWithGoogle() {
        // The client is built in initGoogle, which initView runs before any click can reach this
        // method.
        val signInIntent: Intent? = mGoogleSignInClient?.signInIntent
        startActivityForResult(signInIntent, RC_SIGN_IN)
    }

    private fun fireBaseAuthWithGoogle(acct: GoogleSignInAccount) {
        // Unlike the Facebook path, Loading is posted only once the id token arrives, inside
        // flatMap.
        createIdTokenObservable().flatMap { idToken ->
            mViewModel.liveData.postValue(RegistrationViewState.Loading)
            Observable.create<LogisterRequestWrapper> { emitter ->
                val credential = GoogleAuthProvider.getCredential(acct.idToken, null)
                auth.signInWithCredential(credential).addOnCompleteListener(requireActivity()) { task ->
                    if (task.isSuccessful) {
                        // acct.email is filled because initGoogle requested it; a missing photo
                        // url is passed as null.
                        emitter.onNext(LogisterRequestWrapper(LogisterRequest(acct.email!!, acct.photoUrl?.toString(), idToken), RegistrationViewModel.SignInMethod.Google))
                    } else {
                        Log.w("Eco99FM", "signInWithCredential:failure", task.exception)
                        emitter.onError(task.exception!!)
                    }
                }
            }
        }.subscribe(createLoginObserver())
    }

    /**
     * Shared by both sign-in paths, and each call builds a new observer.
     */
    private fun createLoginObserver() = object : Observer<LogisterRequestWrapper> {
        override fun onSubscribe(d: Disposable) {
            // Keeping the subscription lets onDestroyView dispose a chain that is still waiting on
            // the id token or on Firebase.
            mDisposable.add(d)
        }

        override fun onComplete() {}

        override fun onNext(t: LogisterRequestWrapper) {
            // Hands the request, together with the contentToLike value from EcoPreferences, to the
            // view model's login.
            mViewModel.login(t, EcoPreferences.getInstance().contentToLike)
        }

        override fun onError(e: Throwable) {
            // Errors from the id token and from the Firebase sign-in both end here, which restores
            // the buttons and shows the resolved message.
            showGeneralError(e.resolveError())
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // clear disposes the click streams and any pending login chain but leaves the container
        // usable, and initView creates a new one for the next view anyway.
        mDisposable.clear()
    }


}
