/*
 * Runs the launch screen. It logs an app-open event, watches connectivity and loads an
 * interstitial ad while it handles the incoming link and starts user setup through the view model.
 * View-model states are only observed once the ad phase ends, that is on a failed load, a
 * dismissal or a failed show, which turns seenAdLiveData true; each state then opens the next
 * activity and finishes this one. Incoming links take one of three paths: content-sharing links
 * save the shared item before the normal flow, email sign-in links run the email-link login, and
 * all others go straight to initFlow. The Rx subscriptions share mDisposables, which onDestroy
 * clears.
 */
package com.ixranix.android.reco99fm

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Base64
import android.util.Log
import android.view.View
import android.widget.Toast
import android.widget.VideoView
import androidx.lifecycle.MutableLiveData
import com.ixranix.android.reco99fm.OnBoarding.view.activity.OnBoardingActivity
import com.ixranix.android.reco99fm.forceUpdate.ForceUpdateActivity
import com.ixranix.android.reco99fm.general.EcoBaseActivity
import com.ixranix.android.reco99fm.general.EcoProApplication
import com.ixranix.android.reco99fm.general.GeneralDialog
import com.ixranix.android.reco99fm.general.extensions.getDecodedString
import com.ixranix.android.reco99fm.general.extensions.initVideoView
import com.ixranix.android.reco99fm.general.extensions.resolveError
import com.ixranix.android.reco99fm.general.helper.EventsManager
import com.ixranix.android.reco99fm.general.utils.EcoPreferences
import com.ixranix.android.reco99fm.general.utils.NavigationUtils
import com.ixranix.android.reco99fm.intro.IntroActivity
import com.ixranix.android.reco99fm.login.view.LogisterActivity
import com.ixranix.android.reco99fm.login.widget.FullScreenVideoView
import com.ixranix.android.reco99fm.main.view.activity.MainActivity
import com.ixranix.android.reco99fm.myMusic.OneTrackMediaContent
import com.ixranix.android.reco99fm.settings.ApproveMailingActivity
import com.ixranix.android.reco99fm.splash.network.login.request.LogisterRequest
import com.ixranix.android.reco99fm.splash.view.RegionNotAllowedActivity
import com.ixranix.android.reco99fm.splash.viewModel.SplashViewModel
import com.ixranix.android.reco99fm.splash.viewModel.viewState.SplashViewState
import com.github.pwittchen.reactivenetwork.library.rx2.Connectivity
import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthActionCodeException
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.PendingDynamicLinkData
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

class RadioEco99fmMain : EcoBaseActivity<SplashViewModel>() {
    private val LOG_TAG = "MainActivity"
    /**
     * Holds the loaded ad from onAdLoaded until it is shown; showInterstitial reaches it only
     * through safe calls, so a null value skips showing.
     */
    private var mAdManagerInterstitialAd: AdManagerInterstitialAd? = null

    /**
     * Gate for view-model observation: it starts false, so the observer set in initView does
     * nothing until an ad callback posts true.
     */
    private var seenAdLiveData = MutableLiveData<Boolean>().apply { value = false }
    /**
     * Assigned only on phones in initView, so every use sits behind an isTablet() check; reading
     * it on a tablet would throw UninitializedPropertyAccessException.
     */
    private lateinit var mobileVideoView: FullScreenVideoView
    private var videoView: VideoView? = null
    /**
     * Collects the connectivity and email-login subscriptions so onDestroy can drop them together.
     */
    private val mDisposables = CompositeDisposable()
    val auth = FirebaseAuth.getInstance()

    companion object {
        // Request code passed to the Play services error dialog and matched in onActivityResult to
        // confirm a successful update.
        const val FIREBASE_UNAVAILABLE_RC = 1986
        const val SHOW_CONTENT_NAME = "tickets/show"
        // Intent extra key; the value "legalDocument" selects the legal-document route, and
        // goToActivity forwards whatever value arrived to the next screen.
        const val SCREEN = "screen"
    }

    override fun initView() {
        if (!isTablet()) {
            // On phones only, the layout's full-screen video view is bound here, and initFlow
            // later plays the splash clip in it.
            mobileVideoView = findViewById(R.id.video_view)
        }
        eventsManager = EventsManager(applicationContext)
        eventsManager.fireEvent(getString(R.string.open_app))
        sendBroadcast(Intent(LogisterActivity.CLOSE_LOGISTER))
        observeNetworkConnectivity()

        // Runs on each true value; observeLiveData is what turns view-model states into
        // navigation, so no routing happens before the ad phase ends.
        seenAdLiveData.observe(this@RadioEco99fmMain) {
            if (it) {
                observeLiveData()
            }
        }
        // The ad load and the link handling below run at the same time, so the view model may
        // already be working while the ad is on screen.
        initInterstitialAd()
        // With a content-sharing link, the shared item is saved first and the normal flow starts
        // from contentSharingFlow. Any other link, or a failed link lookup, starts the normal flow.
        if (checkIsDeeplink()) {
            FirebaseDynamicLinks.getInstance().getDynamicLink(intent)
                .addOnSuccessListener(this) { pendingDynamicLinkData: PendingDynamicLinkData? ->
                    val deepLink =
                        pendingDynamicLinkData?.link?.toString() ?: intent.data.toString()
                    if (checkIsContentSharing(deepLink)) {
                        contentSharingFlow(deepLink)
                    } else {
                        initFlow()
                    }
                }.addOnFailureListener(this) { initFlow() }
        } else {
            initFlow()
        }
    }

    private fun initInterstitialAd() {
        val adRequest = AdManagerAdRequest.Builder().build()

        // The ad is shown as soon as it loads; a load failure goes straight to opening the gate.
        AdManagerInterstitialAd.load(
            this,
            "\"/6499/example/interstitial\"",
            adRequest,
            object : AdManagerInterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Log.d(LOG_TAG, adError.message)
                    mAdManagerInterstitialAd = null
                    // postValue delivers the value on the main thread, which is where the gate
                    // observer runs.
                    seenAdLiveData.postValue(true)
                }

                override fun onAdLoaded(interstitialAd: AdManagerInterstitialAd) {
                    Log.d(LOG_TAG, "Ad was loaded.")
                    mAdManagerInterstitialAd = interstitialAd
                    showInterstitial()
                }
            }
        )
    }

    private fun showInterstitial() {
        // Both outcomes that end the ad, a dismissal or a failure to show, open the gate; a shown
        // ad keeps the gate closed until the user dismisses it.
        mAdManagerInterstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                Log.d(LOG_TAG, "Ad was dismissed.")
                seenAdLiveData.postValue(true)
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                Log.d(LOG_TAG, "Ad failed to show.")
                seenAdLiveData.postValue(true)
            }

            override fun onAdShowedFullScreenContent() {
                Log.d(LOG_TAG, "Ad showed fullscreen content.")
                // Cleared once shown, so a later showInterstitial call finds nothing to show.
                mAdManagerInterstitialAd = null
            }
        }

        mAdManagerInterstitialAd?.show(this@RadioEco99fmMain)
    }

    /**
     * True when the link matches any of three markers: the program path and SHOW_CONTENT_NAME are
     * tested on the decoded link, CONTENT_NAME on the raw one.
     */
    private fun checkIsContentSharing(deeplink: String): Boolean {
        return deeplink.getDecodedString().contains("program/\u05d8\u05dc_\u05d5\u05d0\u05d1\u05d9\u05e2\u05d3") || deeplink.contains(
            OneTrackMediaContent.CONTENT_NAME
        ) || deeplink.getDecodedString().contains(SHOW_CONTENT_NAME)
    }

    /**
     * Email sign-in links and the bare station address are excluded, so they reach initFlow
     * without a dynamic-link lookup; there, isSignInFromEmailDeeplink picks up the email link.
     */
    private fun checkIsDeeplink(): Boolean {
        return (intent != null && intent.data != null &&
                !auth.isSignInWithEmailLink(intent.data.toString())
                && intent.data.toString() !="https://radio-station.example")
    }

    private fun observeLiveData() {
        // Loading is ignored; every other state ends in an error dialog, a navigation that
        // finishes this activity, or a logged event.
        mViewModel.liveData.observe(this, {
            if (it is SplashViewState.Loading) return@observe
            when (it) {
                is SplashViewState.Error -> {
                    val availability = GoogleApiAvailability.getInstance()
                    val result = availability.isGooglePlayServicesAvailable(this)
                    // Only these four Play services results get the library's own error dialog,
                    // whose outcome returns to onActivityResult under FIREBASE_UNAVAILABLE_RC; any
                    // other error goes to GeneralDialog.
                    if (result == ConnectionResult.SERVICE_DISABLED ||
                        result == ConnectionResult.SERVICE_INVALID ||
                        result == ConnectionResult.SERVICE_MISSING ||
                        result == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                    ) {
                        GoogleApiAvailability.getInstance()
                            .getErrorDialog(this, result, FIREBASE_UNAVAILABLE_RC).show()
                        return@observe
                    } else {
                        val dialog = GeneralDialog.newInstance(
                            getString(R.string.oops),
                            it.t.resolveError(),
                            R.drawable.ic_sad_bunny
                        )
                        dialog.setOnDismissListener(object : GeneralDialog.OnDismissListener {
                            // Approving the dialog closes the launch screen; no retry is offered.
                            override fun onDialogApprove() {
                                finish()
                            }
                        })
                        dialog.show(supportFragmentManager, "")
                    }
                }
                is SplashViewState.InitSuccess -> {
                    // The checks run in this order and the first match wins. For example, a phone
                    // user who has seen the intro, is not anonymous and has finished onboarding,
                    // but has not seen the approval, lands on ApproveMailingActivity.
                    if (intent.getStringExtra(SCREEN) == ("legalDocument")){
                        // The main screen is opened and this activity finished first; the legal
                        // document then opens on top as a separate browser view.
                        goToActivity(MainActivity::class.java)
                        val intent  = Intent (Intent.ACTION_VIEW , Uri.parse ("https://radio-station.example/legal-document"));
                            // NEW_TASK is needed because the start comes from an activity that is
                            // already finishing; if the fixed browser package is missing, the
                            // package is cleared so the system picks any app that can view the
                            // URL.
                            intent.addFlags(Intent. FLAG_ACTIVITY_NEW_TASK );
                                intent.setPackage( "com.android.chrome");
                                    try {
                                startActivity(intent);
                            } catch ( ex: ActivityNotFoundException) {
                                // Chrome browser presumably not installed so allow user to choose instead
                                intent.setPackage(null);
                                startActivity(intent);
                            }
                    } else if (isTablet()) {
                        // Tablets go straight to MainActivity and skip the intro, onboarding and
                        // approval checks below.
                        goToActivity(MainActivity::class.java)
                    } else if (EcoPreferences.getInstance().hasSeenIntro().not()) {
                        goToActivity(IntroActivity::class.java)
                    } else if (it.isAnonymous) {
                        // Anonymous users skip onboarding and the mailing approval.
                        goToActivity(MainActivity::class.java)
                    } else if (hasntFinishedOnboarding()) {
                        goToActivity(OnBoardingActivity::class.java)
                    } else if (hasntSeenApproval()) {
                        goToActivity(ApproveMailingActivity::class.java)
                    } else {
                        goToActivity(MainActivity::class.java)
                    }
                }
                is SplashViewState.ForceUpdate -> {
                    goToActivity(ForceUpdateActivity::class.java)
                }
                is SplashViewState.EmailSuccess -> {
                    // Only fires the sign-in event; this state opens no screen.
                    eventsManager.fireEvent(getString(R.string.sign_in_email))
                }
                is SplashViewState.Proceed -> {
                    goToActivity(
                        when {
                            // Users who have already seen the intro go to LogisterActivity; all
                            // others see the intro first.
                            EcoPreferences.getInstance().hasSeenIntro() -> {
                                LogisterActivity::class.java
                            }
                            else -> {
                                IntroActivity::class.java
                            }
                        }
                    )
                }
                is SplashViewState.FetchedContent -> {
                    with(it) {
                        // A null content leaves the activity open without navigating.
                        content ?: return@observe
                        // Opens the player with the fetched item and finishes, so the InitSuccess
                        // routing is bypassed for this launch.
                        NavigationUtils.openPlayer(this@RadioEco99fmMain, false, content)
                        finish()
                    }
                }
                is SplashViewState.RegionNotAllowed -> {
                    goToActivity(RegionNotAllowedActivity::class.java)
                }
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when {
            // Only a successful return from the Play services dialog is acknowledged; any other
            // result is ignored and the screen stays as it was.
            resultCode == Activity.RESULT_OK && requestCode == FIREBASE_UNAVAILABLE_RC -> {
                Toast.makeText(
                    this,
                    "Successfully updated play services",
                    Toast.LENGTH_SHORT
                )
                    .show()
            }
        }
    }


    private fun hasntSeenApproval() = mViewModel.hasSeenApproval().not()

    private fun hasntFinishedOnboarding() = mViewModel.isFinishedOnBoarding().not()

    private fun <T : Activity> goToActivity(activity: Class<T>) {
        // Forwards the incoming SCREEN extra, which may be null, to the target, then finishes so
        // the launch screen does not stay in the back stack behind it.
        NavigationUtils.goToActivityWithScreen(this, activity, intent.getStringExtra(SCREEN))
        finish()
    }

    private fun contentSharingFlow(deeplink: String) {
        when {
            // The event check tests CONTENT_NAME first, then the program path, then
            // SHOW_CONTENT_NAME; the name check below tests the program path first and matches
            // SHOW_CONTENT_NAME against the raw link.
            deeplink.contains(OneTrackMediaContent.CONTENT_NAME) -> {
                eventsManager.fireEvent(getString(R.string.playlist_share_click_event))
            }
            deeplink.getDecodedString().contains("program/\u05d8\u05dc_\u05d5\u05d0\u05d1\u05d9\u05e2\u05d3") -> {
                eventsManager.fireEvent(getString(R.string.talaviad_share_click_event))
            }
            deeplink.getDecodedString().contains(SHOW_CONTENT_NAME) -> {
                eventsManager.fireEvent(getString(R.string.click_link_share_show))
            }
        }

        // If none of the markers match, the saved name is an empty string.
        val name = when {
            deeplink.getDecodedString().contains("program/\u05d8\u05dc_\u05d5\u05d0\u05d1\u05d9\u05e2\u05d3") -> {
                "program/\u05d8\u05dc_\u05d5\u05d0\u05d1\u05d9\u05e2\u05d3"
            }
            deeplink.contains(OneTrackMediaContent.CONTENT_NAME) -> {
                OneTrackMediaContent.CONTENT_NAME
            }
            deeplink.contains(SHOW_CONTENT_NAME) -> {
                SHOW_CONTENT_NAME
            }
            else -> ""
        }

        // The id is the last path segment, without any query string
        val id = if (deeplink.contains("?")) {
            // With a query string, the id is the text between the last '/' before the first '?' and
            // that '?'. For "…/playlist/42?x=1" that gives "42", also when the query holds a '/'.
            deeplink.substring(deeplink.lastIndexOf("/", deeplink.indexOf("?")) + 1, deeplink.indexOf("?"))
        } else {
            // Without a query, the id is whatever follows the last '/', so ".../show/7" gives "7";
            // if the link has no '/', lastIndexOf returns -1 and the whole link is taken.
            deeplink.substring(deeplink.lastIndexOf("/") + 1)
        }
        // The pair is stored before initFlow runs, so it is already in preferences when routing
        // starts.
        EcoPreferences.getInstance().saveSharedContent(
            name,
            id
        )
        // Continues with the same flow that a plain launch uses.
        initFlow()
    }

    private fun initFlow(){
        // Exactly one of three paths runs: the email-link login, init for an existing user, or
        // anonymous sign-up.
        val userExist = mViewModel.isUserExist()
        if (isSignInFromEmailDeeplink()) {
            if(!isTablet()){
                // The splash video is hidden on the paths that do not play it; as in initView, the
                // lookup is skipped on tablets.
                findViewById<FullScreenVideoView>(R.id.video_view).visibility = View.GONE
            }
            emailConfirmationDeeplinkFlow()
        } else if (userExist) {
            mViewModel.init()
            if(!isTablet()) {
                // Only an existing user gets the splash clip, which plays while the view model
                // initialises.
                mobileVideoView.initVideoView(this@RadioEco99fmMain, R.raw.new_splash)
            }
        } else {
            if(!isTablet()){
                findViewById<FullScreenVideoView>(R.id.video_view).visibility = View.GONE
            }
            mViewModel.signUpAnonymously()
        }
    }


    private fun isSignInFromEmailDeeplink() =
        intent != null && intent.data != null && auth.isSignInWithEmailLink(intent.data.toString())

    private fun observeNetworkConnectivity() {
        // The connectivity work runs on the IO scheduler and results arrive on the main thread, so
        // the navigation and finish() calls below run on the UI thread.
        ReactiveNetwork
            .observeNetworkConnectivity(applicationContext)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<Connectivity> {
                override fun onComplete() {}

                override fun onSubscribe(d: Disposable) {
                    mDisposables.add(d)
                }

                override fun onNext(t: Connectivity) {
                    val isAvailable = t.available()
                    // Losing connectivity while the app is in the foreground replaces this screen
                    // with the offline indication; while the app is in the background, a drop is
                    // ignored.
                    if (isAvailable.not() && EcoProApplication.isAppInForeground) {
                        NavigationUtils.offlineIndication(this@RadioEco99fmMain)
                        finish()
                    }
                }

                // An error ends the stream silently, and no later connectivity changes are seen.
                override fun onError(e: Throwable) {}
            })
    }

    @SuppressLint("PackageManagerGetSignatures")
    fun generateHashKey(context: Context) {
        try {
            val info = context.packageManager.getPackageInfo(
                "com.ixranix.android.reco99fm",
                PackageManager.GET_SIGNATURES
            )
            for (signature in info.signatures) {
                val md: MessageDigest = MessageDigest.getInstance("SHA")
                md.update(signature.toByteArray())
                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT))
            }
        } catch (e: PackageManager.NameNotFoundException) {
        } catch (e: NoSuchAlgorithmException) {
        }
    }

    private fun emailConfirmationDeeplinkFlow() {
        val dynamicLink: Task<PendingDynamicLinkData> =
            FirebaseDynamicLinks.getInstance().getDynamicLink(intent)
        // On success, the flow goes on to emailLinkFlow when preferences hold a non-empty
        // deeplinkEmail, and otherwise shows a code-not-found error; a failed lookup shows the
        // same dialog with its own cause.
        dynamicLink.addOnSuccessListener(this) {
            if (!EcoPreferences.getInstance().deeplinkEmail.isNullOrEmpty()) {
                emailLinkFlow()
            } else {
                showError(FirebaseAuthActionCodeException("Code not found", "code not found"))
            }
        }.addOnFailureListener(this) { e -> Log.w("", "getDynamicLink:onFailure", e); showError(e) }
    }

    private fun emailLinkFlow() {
        // Returns quietly when the intent carries no data; the link is checked again before
        // signing in.
        val emailLink = intent?.data?.toString() ?: return
        if (auth.isSignInWithEmailLink(emailLink)) {
            val email = EcoPreferences.getInstance().deeplinkEmail
            // The id token is fetched first and passed along, so each LogisterRequest carries the
            // email, photo URL and token together.
            mViewModel.userRepository.createIdTokenObservable()
                .flatMap { token ->
                    Observable.create<LogisterRequest> { emitter ->
                        auth.signInWithEmailLink(email, emailLink)
                            .addOnCompleteListener { task ->
                                if (task.isSuccessful) {
                                    val firebaseAuth = FirebaseAuth.getInstance()
                                    val userEmail = firebaseAuth.currentUser!!.email!!
                                    val photoUrl = firebaseAuth.currentUser!!.photoUrl.toString()
                                    // Success emits one request built from the signed-in user;
                                    // failure passes the task's exception to onError, which shows
                                    // the error dialog.
                                    emitter.onNext(LogisterRequest(userEmail, photoUrl, token))
                                } else {
                                    emitter.onError(task.exception!!)
                                }
                            }
                    }
                }
                .subscribe(object : Observer<LogisterRequest> {
                    override fun onSubscribe(d: Disposable) {
                        mDisposables.add(d)
                    }

                    override fun onNext(t: LogisterRequest) {
                        mViewModel.logister(t)
                    }

                    override fun onError(e: Throwable) {
                        showError(e)
                    }

                    override fun onComplete() {}
                })
        }
    }

    /**
     * Shared error dialog: approving it finishes the activity, so every error shown here ends the
     * launch screen.
     */
    private fun showError(e: Throwable) {
        val dialog = GeneralDialog.newInstance(
            getString(R.string.oops),
            e.resolveError(),
            R.drawable.ic_sad_bunny
        )

        dialog.setOnDismissListener(object : GeneralDialog.OnDismissListener {
            override fun onDialogApprove() {
                finish()
            }
        })

        dialog.show(supportFragmentManager, "")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing here stops the connectivity and sign-in callbacks from navigating or showing
        // dialogs after the activity is gone.
        mDisposables.clear()
        eventsManager.flush()
    }

    override fun getLayout() = R.layout.activity_splash

    override fun getViewModelClass() = SplashViewModel::class.java
}
