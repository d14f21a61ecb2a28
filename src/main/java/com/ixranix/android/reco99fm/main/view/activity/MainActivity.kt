/*
 * Hosts the main screen: a header, a bottom tab bar, a pager of content fragments and a floating
 * player control that the PlayingActivity base connects to an audio service. initView wires these
 * up in a fixed order. It then starts an Rx chain that shows the startup dialogs one at a time:
 * onboarding, then invitation, then card expiration. When the chain ends, it rebuilds the tabs,
 * opens payment or handles a pending share. MainViewModel.liveData carries traffic both ways: the
 * activity posts states such as MainIsReady and PlayerReady, and it reacts to the fetched-content,
 * return-to and continue-listening states observed there. EcoPreferences holds the flags shared
 * between screens (pending share, return target, saved listening position), which are read here
 * and then cleared. Player changes arrive through resolveNewContent, which updates the titles and
 * recomputes which player controls the current page shows.
 */
package com.ixranix.android.reco99fm.main.view.activity

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager

import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.RadioEco99fmMain
import com.ixranix.android.reco99fm.OnBoarding.adapter.NoSwipeRtlViewPager
import com.ixranix.android.reco99fm.OnBoarding.view.dialog.OnBoardingDialog
import com.ixranix.android.reco99fm.general.EcoProApplication
import com.ixranix.android.reco99fm.general.EcoProBaseFragment
import com.ixranix.android.reco99fm.general.GeneralDialog
import com.ixranix.android.reco99fm.general.GeneralDialogLite
import com.ixranix.android.reco99fm.general.extensions.deepForEach
import com.ixranix.android.reco99fm.general.extensions.getPlayer
import com.ixranix.android.reco99fm.general.extensions.getSafeValue
import com.ixranix.android.reco99fm.general.extensions.hasInternetConnection
import com.ixranix.android.reco99fm.general.extensions.startAudio
import com.ixranix.android.reco99fm.general.extensions.toDisableWhenAdIsPlaying
import com.ixranix.android.reco99fm.general.utils.EcoPreferences
import com.ixranix.android.reco99fm.general.utils.NavigationUtils
import com.ixranix.android.reco99fm.general.widget.HeaderView
import com.ixranix.android.reco99fm.general.widget.TabsView
import com.ixranix.android.reco99fm.liveradio.EcoTimeBar
import com.ixranix.android.reco99fm.liveradio.LiveRadioFragment
import com.ixranix.android.reco99fm.liveradio.LiveRadioFragmentLite
import com.ixranix.android.reco99fm.liveradio.LiveRadioMediaContent
import com.ixranix.android.reco99fm.liveradio.MediaContent
import com.ixranix.android.reco99fm.liveradio.PlayerState
import com.ixranix.android.reco99fm.liveradio.RadioAwareControlDispatcher
import com.ixranix.android.reco99fm.liveradio.TalAviadMediaContent
import com.ixranix.android.reco99fm.login.model.realmObject.User
import com.ixranix.android.reco99fm.login.view.LogisterFragment
import com.ixranix.android.reco99fm.main.view.fragment.TestFragment
import com.ixranix.android.reco99fm.main.viewModel.FinishInitalizationData
import com.ixranix.android.reco99fm.main.viewModel.MainViewModel
import com.ixranix.android.reco99fm.main.viewModel.viewState.MainViewState
import com.ixranix.android.reco99fm.music.view.MusicFragment
import com.ixranix.android.reco99fm.music.view.MusicFragmentLite
import com.ixranix.android.reco99fm.music.view.PlayingActivity
import com.ixranix.android.reco99fm.music.view.SpecialsFragmentLite
import com.ixranix.android.reco99fm.myAccount.AcceptInvitationDialog
import com.ixranix.android.reco99fm.myMusic.MyMusicFragment
import com.ixranix.android.reco99fm.myMusic.OneTrackMediaContent
import com.ixranix.android.reco99fm.navigation.adapter.PagerAdapter
import com.ixranix.android.reco99fm.payment.CardExpirationDialog
import com.ixranix.android.reco99fm.radioShows.NewMorningFragmentLite
import com.ixranix.android.reco99fm.radioShows.NewMorningShowFragment
import com.ixranix.android.reco99fm.radioShows.RadioShowFragment
import com.ixranix.android.reco99fm.radioShows.RadioShowFragmentLite
import com.ixranix.android.reco99fm.splash.model.realmObject.MenuOrTabBar
import com.ixranix.android.reco99fm.webview.WebViewFragment
import com.github.pwittchen.reactivenetwork.library.rx2.Connectivity
import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerControlView

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

/**
 * The overrides below give the base class its layout, its view model class and the player views it
 * drives.
 */
class MainActivity : PlayingActivity<MainViewModel>() {

    /**
     * Assigned in initView before initData registers it as a lifecycle observer; it is lateinit,
     * so any earlier access throws.
     */
    private lateinit var headerView: HeaderView

    /**
     * Assigned in initView before initPagerAndTabs calls init on it; it is also registered as a
     * lifecycle observer of this activity.
     */
    private lateinit var footer: TabsView

    override fun getLayout(): Int {
        return R.layout.activity_main
    }

    override fun getViewModelClass(): Class<MainViewModel> {
        return MainViewModel::class.java
    }

    /**
     * Runs after bindAudioService in initView connects the service. PlayerReady is posted with
     * playerLiveData first, then the dispatcher is installed, and only then is a saved session
     * resumed, because resuming works on the player held by playerLiveData.
     */
    override fun onAudioServiceConnected() {
        super.onAudioServiceConnected()
        mViewModel.liveData.postValue(MainViewState.PlayerReady(mViewModel.playerLiveData))
        setupControlDispatcher()
        continueListeningIfNeeded()
    }

    override fun getPlayerAnimationView(): LottieAnimationView {
        return findViewById(R.id.main_animation_view)
    }

    override fun getFloatingControlView(): PlayerControlView {
        return findViewById(R.id.player_control_view_main)
    }

    /**
     * Only the main floating control is returned, so the base class manages a single control view
     * on this screen.
     */
    override fun getControlViews(): List<PlayerControlView> {
        return listOf(findViewById(R.id.player_control_view_main))
    }

    /**
     * Order matters. The header and footer must be found before initData uses them. initData
     * creates mDisposables before observeNetworkConnectivity and appGoesUpFlow add subscriptions
     * to it. initData also builds mPagerAdapter, which later handlers dereference with !!.
     */
    override fun initView() {
        super.initView()
        footer = findViewById(R.id.footer)
        headerView = findViewById(R.id.header_view)
        initData()
        observeNetworkConnectivity()
        appGoesUpFlow()
        observeMainLiveData()
        lifecycle.addObserver(footer)
        bindAudioService()
        observePlayingLiveData()
        enablePlayerTitles()
        sendMainIsReadyIfNeeded(intent)
    }

    /**
     * Does anything only when preferences report a saved session. The stored id and type go to the
     * view model, and the observer below resumes playback when a ContinueListening state arrives.
     */
    private fun continueListeningIfNeeded() {
        if (EcoPreferences.getInstance().hasContinueListening()) {
            mViewModel.continueListening(
                EcoPreferences.getInstance().continueListeningId,
                EcoPreferences.getInstance().continueListeningType, this
            )
        }
    }

    private fun observeMainLiveData() {
        // Each state posted to liveData is dispatched here on the main thread. States that have no
        // branch, such as MainIsReady, PlayerReady and TopScroll, are ignored by this observer.
        mViewModel.liveData.observe(this, Observer { state ->
            Log.d("MainViewState", "state: $state")
            when (state) {
                is MainViewState.ToggleMenu -> {
                    findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
                }
                is MainViewState.RefreshNavigation -> {
                    initPagerAndTabs()
                }
                is MainViewState.FetchedContent -> {
                    // Returns from the observer lambda, so a FetchedContent with null media
                    // content opens nothing and leaves the shared-content preference untouched.
                    state.mediaContent ?: return@Observer
                    NavigationUtils.openPlayer(this, false, state.mediaContent)
                    // Cleared only after the player has opened, so a pending share is consumed
                    // exactly once.
                    EcoPreferences.getInstance().clearSharedContent()
                }
                is MainViewState.FetchedShow -> {
                    state.show ?: return@Observer
                    NavigationUtils.show(this, state.show)
                }
                is MainViewState.ContentToReturn -> {
                    // A null mediaContent is skipped, and in that case handleReturnTo does not
                    // clear the returnTo and contentToLike preferences.
                    state.mediaContent?.let {
                        handleReturnTo(it)
                    }
                }
                is MainViewState.ContinueListening -> {
                    state.mediaContent?.let { handleContinueListening(it) }
                }
                is MainViewState.GoToConversion -> NavigationUtils.conversionPlans(this)
            }
        })
        lifecycle.addObserver(footer)
    }

    /**
     * The silent-resume listener is attached before startAudio so that it catches the first READY
     * state of the new content. Both track types are started as a single-item list. Live radio
     * instead waits 1000 ms and clicks the live radio page, presumably after the pager has been
     * built. Other content types are loaded by nothing here.
     */
    private fun handleContinueListening(mediaContent: MediaContent) {
        handleContinueListeningWithoutAutoPlay()
        if (mediaContent is TalAviadMediaContent) {
            startAudio(arrayListOf(mediaContent))
        } else if (mediaContent is OneTrackMediaContent) {
            startAudio(arrayListOf(mediaContent))
        } else if (mediaContent is LiveRadioMediaContent) {
            Handler().postDelayed({
                // Requires mPagerAdapter to exist by the time the delayed block runs; it is set in
                // initViewPager.
                val pageCount = mPagerAdapter!!.count
                for (i in 0 until pageCount) {
                    // find live radio screen and fire ON CLICK when live radio playing
                    if (mPagerAdapter?.getItem(i) is LiveRadioFragment) {
                        (mPagerAdapter?.getItem(i) as LiveRadioFragment).performLiveRadioClick()
                    }
                }
            }, 1000)
        }
    }

    /**
     * Mutes the player and adds a one-shot listener. The first time the player reaches STATE_READY
     * with playWhenReady set, the listener seeks to the saved position, pauses, restores the
     * volume and signals the subject. The subscriber then removes the listener, so later state
     * changes do not seek again.
     */
    private fun handleContinueListeningWithoutAutoPlay() {
        val subject = PublishSubject.create<Boolean>()
        val player = mViewModel.playerLiveData.getPlayer()
        // Captured before muting, so the restore puts back the user's original volume. If there is
        // no player yet, 0f is used and the restore leaves it silent.
        val volume = player?.volume ?: 0f
        val tempListener = object : Player.EventListener {
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                super.onPlayerStateChanged(playWhenReady, playbackState)
                // Both conditions are required. A READY state while paused does not trigger the
                // seek, so only the auto-started playback is intercepted.
                if (playbackState == Player.STATE_READY && playWhenReady) {
                    mViewModel.playerLiveData.getPlayer()?.seekTo(EcoPreferences.getInstance().continueListeningPosition)
                    mViewModel.playerLiveData.getPlayer()?.playWhenReady = false
                    mViewModel.playerLiveData.getPlayer()?.volume = volume
                    subject.onNext(true)
                    subject.onComplete()
                }
            }
        }

        // Removing the listener from inside onPlayerStateChanged is deferred through the subject.
        // The disposable is kept in mDisposables and cleared in onDestroy.
        val disposable = subject.subscribe {
            if (it) {
                mViewModel.playerLiveData.getPlayer()?.removeListener(tempListener)
            }
        }
        // Muting happens before the listener is attached and before any startAudio call, so the
        // brief auto-play before the seek is inaudible.
        mViewModel.playerLiveData.getPlayer()?.volume = 0f
        mViewModel.playerLiveData.getPlayer()?.addListener(tempListener)
        mDisposables.add(disposable)
    }

    private fun enablePlayerTitles() {
        // Setting isSelected lets TextViews configured with marquee ellipsizing scroll long titles
        // without focus.
        findViewById<TextView>(R.id.player_title).isSelected = true
        findViewById<TextView>(R.id.player_subtitle).isSelected = true
    }

    private fun showFeatureUnavailable() {
        val title = getString(R.string.blocked_feature)
        val content = getString(R.string.in_order_to_enhance)
        val dialog =
            GeneralDialog.newInstance(title, content, R.drawable.blocked_feature_pro, getString(R.string.choose_pro), true)
        // The approve callback does nothing, so approving only closes the dialog.
        dialog.setOnDismissListener(object : GeneralDialog.OnDismissListener {
            override fun onDialogApprove() {
            }
        })
        dialog.show(supportFragmentManager, "show")
    }

    /**
     * Connectivity events are produced on the io scheduler and handled on the main thread. The
     * subscription is added to mDisposables in onSubscribe, so it lives until onDestroy. Errors
     * and completion are ignored.
     */
    private fun observeNetworkConnectivity() {
        ReactiveNetwork.observeNetworkConnectivity(applicationContext)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : io.reactivex.Observer<Connectivity> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {
                    mDisposables.add(d)
                }

                override fun onNext(t: Connectivity) {
                    // Only a loss of connectivity while the app is in the foreground leaves the
                    // screen. Going offline in the background does not, and onResume checks again
                    // when the user returns.
                    if (!t.available() && EcoProApplication.isAppInForeground) offline()
                }

                override fun onError(e: Throwable) {

                }

            })
    }

    /**
     * Shows the offline indication screen and finishes this activity. Coming back online does not
     * reopen main from here.
     */
    private fun offline() {
        NavigationUtils.offlineIndication(this)
        finish()
    }

    override fun onResume() {
        super.onResume()
        // Covers connectivity lost while the activity was paused, which the foreground-only check
        // in onNext skips.
        if (!hasInternetConnection(this)) {
            offline()
        }
    }

    /**
     * Runs the startup dialogs in sequence, each step waiting for the previous emission. Example:
     * onboarding is done, there is no invitation, no expiry popup and a share is pending.
     * MainIsReady is posted at once, initAcceptInvitation emits false, initCardExpiration passes
     * (false, false), applyShouldShare sets shouldShareContent, and onNext only calls
     * enterFromSharedContent.
     */
    private fun appGoesUpFlow() {
        val finishedOnBoarding = mViewModel.isFinishedOnBoarding()

        val anonymous = mViewModel.isAnonymous()

        // Users who skip onboarding get MainIsReady immediately. Otherwise it is posted from
        // initOnBoarding once the dialog finishes.
        if (finishedOnBoarding || anonymous) sendMainIsReady()

        Observable.just(finishedOnBoarding)
            .flatMap {
                // Onboarding is shown only when it is unfinished and the user is not anonymous.
                if (it || anonymous) Observable.just(true)
                else initOnBoarding()
            }
            .flatMap {
                // The previous value is ignored. The invitation step's own Boolean becomes the
                // first argument of the FinishInitalizationData built in initCardExpiration.
                initAcceptInvitation()
            }
            .flatMap {
                initCardExpiration(it)
            }
            .flatMap {
                applyShouldShare(it)
            }
            .subscribe(object : io.reactivex.Observer<FinishInitalizationData> {

                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {
                    mDisposables.add(d)
                }

                // The three flags are independent, so one emission can rebuild the tabs, open
                // payment and enter shared content together.
                override fun onNext(t: FinishInitalizationData) {
                    if (t.initPagerAndTabs) initPagerAndTabs()
                    if (t.goToPaymentDetails) NavigationUtils.payment(this@MainActivity)
                    if (t.shouldShareContent) enterFromSharedContent()
                }

                // Errors are swallowed, so a failure anywhere in the chain silently skips every
                // remaining step.
                override fun onError(e: Throwable) {

                }

            })
    }

    /**
     * A pending share is handled before the refresh and tab selection. The tab is selected from
     * the new intent's SCREEN extra, not from the activity's original intent.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (EcoPreferences.getInstance().hasPendingShare()) enterFromSharedContent()

        sendMainIsReadyIfNeeded(intent)

        //check for screen and select it
        val tabBarItems = mViewModel.getTabBarItems(resources)
        intent?.let {
            setCurrentScreen(tabBarItems, it)
        }
    }

    private fun sendMainIsReadyIfNeeded(intent: Intent?) {
        // Runs when the intent asks for a refresh or an email login has just finished. The login
        // flag is reset first so that the refresh happens only once for that login.
        if (intent?.getBooleanExtra(SHOULD_REFRESH, false) == true || EcoPreferences.getInstance().hasJustFinishedEmailLogin()) {
            if (EcoPreferences.getInstance().hasJustFinishedEmailLogin()) EcoPreferences.getInstance().setJustFinishedEmailLogin(false)
            mViewModel.refreshFloatingPlayerIfNeeded()
            sendMainIsReady()
            // A stored contentToLike means the user left to log in from some content. The view
            // model fetches it, and the resulting ContentToReturn state reaches handleReturnTo.
            if (EcoPreferences.getInstance().contentToLike.isNullOrEmpty().not()) {
                val contentToLike = EcoPreferences.getInstance().contentToLike
                mViewModel.getContentToReturnTo(contentToLike)
            }
        }
    }

    /**
     * Acts only for OneTrackMediaContent whose returnTo is PLAYLIST or OPEN_PLAYER; every other
     * combination navigates nowhere. In all cases both preferences are cleared afterwards, so the
     * return happens at most once.
     */
    private fun handleReturnTo(mediaContent: MediaContent) {
        val returnTo = EcoPreferences.getInstance().returnTo
        when (mediaContent) {
            is OneTrackMediaContent -> {
                when (returnTo) {
                    LogisterFragment.PLAYLIST -> {
                        NavigationUtils.playlistSongs(
                            this,
                            null,
                            arrayListOf(mediaContent),
                            false,
                            mediaContent.id
                        )
                    }

                    LogisterFragment.OPEN_PLAYER -> {
                        NavigationUtils.openPlayer(this, false)
                    }
                }
            }

        }
        EcoPreferences.getInstance().clearReturnTo()
        EcoPreferences.getInstance().clearContentToLike()
    }

    /**
     * Dispatches the stored share by its type string. A null type does nothing, and a type with no
     * matching branch is ignored. The fetched results come back as FetchedContent or FetchedShow
     * states.
     */
    private fun enterFromSharedContent() {
        val shareContentType = EcoPreferences.getInstance().getShareContentType()
        val shareContentId = EcoPreferences.getInstance().getShareContentId()
        shareContentType?.let {
            when (shareContentType) {
                OneTrackMediaContent.CONTENT_NAME -> {
                    mViewModel.fetchPlaylist(shareContentId)
                }
                "program/\u05d8\u05dc_\u05d5\u05d0\u05d1\u05d9\u05e2\u05d3" -> {
                    mViewModel.getProgram(shareContentId, this)
                }

                RadioEco99fmMain.SHOW_CONTENT_NAME -> {
                    mViewModel.getShow(shareContentId)
                }
            }
        }
    }

    /**
     * Reads the pending-share flag only at the end of the chain, so a share recorded while the
     * earlier dialogs were open is still picked up.
     */
    private fun applyShouldShare(finishData: FinishInitalizationData): Observable<FinishInitalizationData> {
        finishData.shouldShareContent = EcoPreferences.getInstance().hasPendingShare()
        return Observable.just(finishData)
    }

     private fun showClosingDialog() {
         // On tablets, the lite dialog uses the close_lite labels and its approve simply
         // dismisses. On phones, approving sends the user to the home screen and leaves this
         // activity running. Cancelling finishes the activity on both.
         val dialog =
             if (isTablet()) {
                 val title = getString(R.string.should_close_lite)
                 GeneralDialogLite.newInstance(
                     title,
                     "",
                     R.drawable.broken_heart,
                     getString(R.string.nevermind),
                     true,
                     getString(R.string.close_lite)
                 )
             } else {
                 val title = getString(R.string.should_close)

                 GeneralDialog.newInstance(
                     title, "",
                     R.drawable.hand_record_ic,
                     getString(R.string.play_in_bg),
                     true,
                     getString(R.string.close)
                 )
             }
         if (isTablet()) {
             dialog.setOnDismissListener(object : GeneralDialog.OnDismissListener {
                 override fun onDialogApprove() {
                     dialog.dismiss()
                 }
             })
         } else {
             dialog.setOnDismissListener(object : GeneralDialog.OnDismissListener {
                 override fun onDialogApprove() {
                     // Launching the home category with FLAG_ACTIVITY_NEW_TASK backgrounds the app
                     // instead of finishing it, so playback can continue.
                     val startMain = Intent(Intent.ACTION_MAIN)
                     startMain.addCategory(Intent.CATEGORY_HOME)
                     startMain.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                     startActivity(startMain)
                 }
             })
         }

         dialog.setOnCancelListener(object : GeneralDialog.OnCancelListener {
            override fun onDialogCancel() {
                finish()
            }
        })
        dialog.show(supportFragmentManager, "show")
    }

     /**
      * super is never called. On phones, back shows the closing dialog; on tablets, the press has
      * no effect here.
      */
     override fun onBackPressed() {
         if (!isTablet()) {
             showClosingDialog()
         }
     }

    internal fun sendMainIsReady() {
        // postValue delivers on the main thread. If several posts happen before dispatch, only the
        // latest value reaches observers.
        mViewModel.liveData.postValue(MainViewState.MainIsReady)
    }

    private fun initCardExpiration(shouldInitPagerAndTabs: Boolean): Observable<FinishInitalizationData> {
        // Emits once, either immediately when there is no popup or when the expiration dialog
        // reports it was cleared. The flag from the invitation step is passed through as the first
        // argument, and the dialog's result as the second.
        return Observable.create<FinishInitalizationData> { emitter ->
            val currentUser = mViewModel.userRepository.getCurrentUser()
            // The == true comparison treats a missing current user as having no expiry popup.
            if (currentUser?.expiryPopup == true) {
                val dialog = CardExpirationDialog()
                dialog.mExpirationListener = object : CardExpirationDialog.ExpirationClearedListener {
                    override fun onExpirationCleared(shouldUpdatePaymentDetails: Boolean) {
                        emitter.onNext(FinishInitalizationData(shouldInitPagerAndTabs, shouldUpdatePaymentDetails))
                    }
                }
                dialog.show(supportFragmentManager, "show")
            } else {
                emitter.onNext(FinishInitalizationData(shouldInitPagerAndTabs, false))
            }
        }
    }

    private fun initAcceptInvitation(): Observable<Boolean> {
        // Emits true once an invitation has been handled by either dialog, and false when none is
        // stored. In that case the chain continues without a tab rebuild flag.
        return Observable.create { emitter ->
            val invitationId = EcoPreferences.getInstance().invitationId
            val inviterName = EcoPreferences.getInstance().inviterName
            if (invitationId.isNotEmpty()) {
                // A non-free subscriber cannot join, so the invitation is declined right away and
                // only an informational dialog is shown. The stored invitation is cleared on
                // approve.
                if (mViewModel.userSubscriptionType() != User.SubscriptionType.FREE) {
                    mViewModel.declineInvitation()
                    val title = getString(R.string.already_in_package)
                    val subtitle = getString(R.string.cant_join_package) + " " + inviterName
                    val dialog = GeneralDialog.newInstance(title, subtitle, R.drawable.ic_sad_bunny)
                    dialog.setOnDismissListener(object : GeneralDialog.OnDismissListener {
                        override fun onDialogApprove() {
                            emitter.onNext(true)
                            EcoPreferences.getInstance().clearInvitation()
                        }
                    })
                    dialog.show(supportFragmentManager, "")
                    // Leaves the create block so that the accept dialog below is not shown as
                    // well.
                    return@create
                }
                val dialog = AcceptInvitationDialog.newInstance(invitationId, inviterName)
                dialog.mAcceptInvitationListener = object : AcceptInvitationDialog.AcceptInvitationListener {
                    override fun onInvitationAccepted() {
                        emitter.onNext(true)
                    }
                }
                dialog.show(supportFragmentManager, "")
            } else {
                emitter.onNext(false)
            }
        }
    }

    private fun initOnBoarding(): Observable<Boolean> {
        // Emits only when onboarding finishes. If the dialog never reports completion, the rest of
        // the startup chain never runs.
        return Observable.create { emitter ->
            val dialog = OnBoardingDialog.newInstance(true)
            dialog.mOnboardingListener = object : OnBoardingDialog.OnboardingListener {
                override fun finishedOnboarding() {
                    // Emits before posting MainIsReady, so the next chain step starts before
                    // observers see the ready state.
                    emitter.onNext(true)
                    sendMainIsReady()
                }

            }
            dialog.show(supportFragmentManager, "show")
        }
    }

    private fun initData() {
        // Tablets get a back/close action that finishes the activity; phones get a settings gear,
        // which logs an event before opening settings.
        lifecycle.addObserver(headerView)
        if (isTablet()) {
            headerView.setBackOrCloseClickListener {
                finish()
            }
        } else {
            headerView.setGearClickListener {
                eventsManager.fireEvent(getString(R.string.settings_gear))
                NavigationUtils.settings(this)
            }
        }
        // Must be created here, before the later initView steps and appGoesUpFlow add
        // subscriptions to it.
        mDisposables = CompositeDisposable()
        initPagerAndTabs()
    }

    /**
     * Rebuilds the footer and pager from the current tab items and the free-user status. It is
     * called at startup, on RefreshNavigation, after the startup chain and after the 7326 result.
     * Each call creates a new PagerAdapter.
     */
    fun initPagerAndTabs() {
        val isFreeUser = mViewModel.isFreeUser()
        val tabBars = mViewModel.getTabBarItems(resources)
        footer.init(tabBars, isFreeUser)
        initViewPager(tabBars)

        //check for screen and select it
        setCurrentScreen(tabBars, intent)
    }

    /**
     * Selects every tab whose name equals the intent's SCREEN extra. Without the extra, nothing
     * changes.
     */
    private fun setCurrentScreen(tabBars: List<MenuOrTabBar>, intent: Intent) {
        val screenId = intent.getStringExtra(RadioEco99fmMain.SCREEN)
        screenId?.let {
            for (mi in tabBars) {
                // Precondition: when a SCREEN extra is present, every tab name must be non-null,
                // or the !! throws.
                if (mi.name?.equals(screenId)!!)
                    footer.setCurrentTab(mi)
            }
        }
    }

    private fun initViewPager(tabBars: List<MenuOrTabBar>) {
        // Fragments are stored by list position, and on phones those positions are the companion
        // index constants. A null slot means that page is not shown.
        val fragments = arrayListOf<EcoProBaseFragment<*>?>()
        if (isTablet()) {
            fragments.add(LiveRadioFragmentLite())
            fragments.add(NewMorningFragmentLite())
            fragments.add(MusicFragmentLite())
            fragments.add(SpecialsFragmentLite())
            fragments.add(RadioShowFragmentLite())
        } else {
            // Inserting at indexes 0 through 5 in order is the same as appending, so each fragment
            // lands on its constant.
            fragments.add(MY_MUSIC, MyMusicFragment())
            fragments.add(MUSIC, MusicFragment())
            fragments.add(SEARCH, TestFragment.newInstance(0))
            fragments.add(RADIO, LiveRadioFragment())
            fragments.add(MORNING_SHOW, NewMorningShowFragment())
            fragments.add(TAL_AND_AVIAD, RadioShowFragment())
            // The search slot is always dropped on phones, whatever the tab bar says.
            fragments[SEARCH] = null
        }
        tabBars.forEach {
            // Precondition: every tab index must be below the fragment count (5 on tablets, 6 on
            // phones), or the assignment throws.
            if (!it.isActive) fragments[it.index] = null
        }
        mPagerAdapter = PagerAdapter(supportFragmentManager)
        fragments.forEachIndexed { index, fragment ->
            fragment?.let {
                // Tags are paired by list position, not by tab index. Example on phones with six
                // tabs: slots 0, 1, 3, 4 and 5 are added, so adapter position 2 holds
                // LiveRadioFragment with tag tabBars[3].id. Fragments beyond the tab count are
                // dropped.
                if (index < tabBars.size) {
                    fragment.tag = (tabBars[index].id)
                    mPagerAdapter!!.addFragment(fragment)
                }
            }
        }

        findViewById<NoSwipeRtlViewPager>(R.id.pager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) = Unit

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) = Unit

            override fun onPageSelected(position: Int) {
                togglePlayerControlView(position)
            }
        })

        findViewById<NoSwipeRtlViewPager>(R.id.pager).adapter = mPagerAdapter!!
        // Keeping as many offscreen pages as there are pages leaves every fragment alive, so pages
        // keep their state when switching tabs.
        findViewById<NoSwipeRtlViewPager>(R.id.pager).offscreenPageLimit = mPagerAdapter!!.count
    }

    /**
     * Recomputes the floating controls for the page at the given position and the current player
     * state. It runs on every page change and after every resolveNewContent.
     */
    private fun togglePlayerControlView(position: Int) {
        findViewById<PlayerControlView>(R.id.player_control_view_main).show()
        // A hidden control view that has a player is made visible first on any page except live
        // radio. The flags below can still hide it again.
        if (findViewById<PlayerControlView>(R.id.player_control_view_main).visibility == View.GONE &&
            findViewById<PlayerControlView>(R.id.player_control_view_main).player != null
        ) {
            if (mPagerAdapter?.getItem(position) !is LiveRadioFragment) {
                // show pause play controller
                findViewById<PlayerControlView>(R.id.player_control_view_main).visibility =
                    View.VISIBLE
            }
        }

        // The control is hidden only when the page is live radio or no player is attached, and in
        // addition the state is live content or is not Preparing, Playing or NewContent.
        val shouldHidePlayerControlView =
            mPagerAdapter?.getItem(position) is LiveRadioFragment || findViewById<PlayerControlView>(
                R.id.player_control_view_main
            ).player == null
        val isWebView = mPagerAdapter?.getItem(position) is WebViewFragment
        val playerState = mViewModel.playerLiveData.value
        val isLive = when (playerState) {
            is PlayerState.Preparing -> playerState.mediaContent.type == MediaContent.ContentType.LiveRadio
            is PlayerState.Playing -> playerState.mediaContent.type == MediaContent.ContentType.LiveRadio
            is PlayerState.NewContent -> playerState.mediaContent.type == MediaContent.ContentType.LiveRadio
            else -> false
        }
        // Example: on the live radio page while a program plays, this is true && false, so the
        // controls stay visible with prev, next and the time bar shown. When live radio plays on
        // that page, it becomes GONE. With no player and an idle state, the else branch hides it.
        val shouldHideMediaController =
            shouldHidePlayerControlView && when (playerState) {
                is PlayerState.Preparing -> playerState.mediaContent.type == MediaContent.ContentType.LiveRadio
                is PlayerState.Playing -> playerState.mediaContent.type == MediaContent.ContentType.LiveRadio
                is PlayerState.NewContent -> playerState.mediaContent.type == MediaContent.ContentType.LiveRadio
                else -> true
            }

        // Programs and live radio both hide the like button on phones. For other states it is
        // shown.
        val shouldHideSkipAndPrevious =
            when (playerState) {
                is PlayerState.Preparing -> (playerState.mediaContent.type == MediaContent.ContentType.Program || playerState.mediaContent.type == MediaContent.ContentType.LiveRadio)
                is PlayerState.Playing -> (playerState.mediaContent.type == MediaContent.ContentType.Program || playerState.mediaContent.type == MediaContent.ContentType.LiveRadio)
                is PlayerState.NewContent -> (playerState.mediaContent.type == MediaContent.ContentType.Program || playerState.mediaContent.type == MediaContent.ContentType.LiveRadio)
                else -> false
            }
        findViewById<PlayerControlView>(R.id.player_control_view_main).visibility =
            if (shouldHideMediaController) View.GONE
            else View.VISIBLE
        findViewById<EcoTimeBar>(R.id.exo_progress).visibility =
            if (isLive) View.INVISIBLE else View.VISIBLE
        findViewById<ImageButton>(R.id.exo_prev).visibility =
            if (isLive) View.GONE else View.VISIBLE
        findViewById<ImageButton>(R.id.exo_next).visibility =
            if (isLive) View.GONE else View.VISIBLE
        findViewById<View>(R.id.header_view)?.visibility =
            if (isWebView) View.GONE else View.VISIBLE
        // Tablets do not touch exo_like here, and resolveNewContent also sets its icon only on
        // phones.
        if (!isTablet()) {
            findViewById<ImageView>(R.id.exo_like).visibility =
                if (shouldHideSkipAndPrevious) View.GONE else View.VISIBLE
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposes the connectivity, startup-chain and silent-resume subscriptions.
        mDisposables.clear()
    }

    private fun setupControlDispatcher() {
        // The dispatcher gets playerLiveData and a callback that restarts playback of a given
        // content as a single-item list.
        findViewById<PlayerControlView>(R.id.player_control_view_main).setControlDispatcher(
            RadioAwareControlDispatcher(
                mViewModel.playerLiveData
            ) { mediaContent -> startAudio(arrayListOf(mediaContent)) }
        )
    }

    /**
     * Titles change only when the new content matches the type already playing, or when nothing is
     * playing. Otherwise only the controls and the ad state are refreshed.
     */
    override fun resolveNewContent(mediaContent: MediaContent, state: PlayerState) {
        Log.d("resolveNewContent","mediacontent: ${mediaContent.title}")
        if (mediaContent.type == mViewModel.playingContentType ||
            mViewModel.playingContentType == MediaContent.ContentType.Idle) {
            if (mediaContent is OneTrackMediaContent) {
                val floatingPlayerTitle = mediaContent.floatingPlayerTitle
                // Each text is set only when it differs from what is shown.
                if (findViewById<TextView>(R.id.player_title)?.text != floatingPlayerTitle) {
                    findViewById<TextView>(R.id.player_title)?.text = floatingPlayerTitle
                }
                if (findViewById<TextView>(R.id.player_subtitle)?.text != mediaContent.playlistName) {
                    findViewById<TextView>(R.id.player_subtitle)?.text =
                        mediaContent.playlistName
                }
                findViewById<TextView>(R.id.player_subtitle).visibility =
                    if (mediaContent.playlistName.isNotEmpty()) View.VISIBLE else View.GONE
                if (!isTablet()) {
                    findViewById<ImageView>(R.id.exo_like).setImageResource(
                        if (mediaContent.isLiked) R.drawable.like_fill_big else R.drawable.ic_like_holo_big
                    )
                } else {
                    // Falls back to the big image when the small one is null or empty.
                    var smallImage = mediaContent.currentSong?.smallImage
                    if (smallImage.isNullOrEmpty()) {
                        smallImage = mediaContent.currentSong?.bigImage
                    }
                    if (findViewById<ImageView>(R.id.playing_image) != null)
                        Glide.with(this).load(smallImage)
                            .transition(
                                DrawableTransitionOptions.withCrossFade()
                            )
                            .into(findViewById(R.id.playing_image))
                }

            } else {
                findViewById<TextView>(R.id.player_title).text = mediaContent.title
                findViewById<TextView>(R.id.player_subtitle).text =
                    mediaContent.subTitle
                // Precondition: subTitle must be non-null for non-track content, or the !! throws.
                findViewById<TextView>(R.id.player_subtitle).visibility =
                    if (mediaContent.subTitle!!.isNotEmpty()) View.VISIBLE else View.GONE
                if (isTablet()) {
                    if (findViewById<ImageView>(R.id.playing_image) != null)
                    Glide.with(this).load(mediaContent.imageUrl)
                        .transition(
                            DrawableTransitionOptions.withCrossFade()
                        )
                        .into(findViewById(R.id.playing_image))
                }
            }
        }
        // Always runs, even when the titles were skipped, so control visibility tracks every state
        // change.
        togglePlayerControlView(findViewById<NoSwipeRtlViewPager>(R.id.pager).currentItem)
        handleAdPlayingUI()
    }

    /**
     * Walks every view under the drawer layout. Each view selected by toDisableWhenAdIsPlaying
     * with the skip-ad content description is enabled only while no ad is playing.
     */
    private fun handleAdPlayingUI() {
        val contentDescription = getString(R.string.skip_ad_disable)
        val drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
        drawerLayout.deepForEach {
            if (it.toDisableWhenAdIsPlaying(contentDescription)) {
                it.isEnabled = !mViewModel.isAdPlaying().getSafeValue()
            }
        }
    }

    /**
     * Switches the pager to the page with the given id. If that page is already showing, TopScroll
     * is posted with its index first.
     */
    fun currentPage(id: String) {
        mPagerAdapter?.let {
            if (findViewById<NoSwipeRtlViewPager>(R.id.pager).currentItem == it.getItemIndexById(id)) {
                mViewModel.liveData.postValue(MainViewState.TopScroll(findViewById<NoSwipeRtlViewPager>(R.id.pager).currentItem))
            }
            findViewById<NoSwipeRtlViewPager>(R.id.pager).currentItem = it.getItemIndexById(id)
        }
    }

    /**
     * Created in initData and cleared in onDestroy. Every subscription made here is added to it.
     */
    private lateinit var mDisposables: CompositeDisposable
    /**
     * Null until initViewPager runs; it is replaced on every initPagerAndTabs call.
     */
    private var mPagerAdapter: PagerAdapter? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A successful result for request code 7326 rebuilds the tabs and posts MainIsReady.
        if (resultCode == Activity.RESULT_OK && requestCode == 7326) {
            initPagerAndTabs()
            sendMainIsReady()
        }
        // Every result, including 7326, is then forwarded to each page fragment. This requires the
        // adapter to exist.
        val pageCount = mPagerAdapter!!.count
        for (i in 0 until pageCount) {
            mPagerAdapter?.getItem(i)?.onActivityResult(requestCode, resultCode, data)
        }
    }

    companion object {
        const val TAG = "MainActivity"

        /**
         * Positions in the phone fragment list built in initViewPager.
         */
        const val MY_MUSIC = 0
        const val MUSIC = 1

        const val SEARCH = 2
        const val RADIO = 3
        const val MORNING_SHOW = 4

        const val TAL_AND_AVIAD = 5

        /**
         * Intent extra key; when it is true, sendMainIsReadyIfNeeded refreshes the screen on start
         * or on a new intent.
         */
        const val SHOULD_REFRESH = "should_refresh"
    }

    override fun handleContentInternally() = false
}
