/*
 * Shows the settings screen on top of the shared playing-activity base, which supplies the player
 * views, audio binding and view model. initView binds the audio service, starts observing
 * playback, wires each row's clicks to navigation and analytics events, and sets the profile
 * header by user type. On every resume, setUserData reloads the current user into the switches,
 * name and photo, then handleUserType shows or hides rows by anonymous, free, admin and
 * family-plan status. Logout goes through a confirmation dialog that stops playback before
 * returning to the splash screen.
 */
package com.ixranix.android.reco99fm.settings

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.general.extensions.fireEvent
import com.ixranix.android.reco99fm.general.utils.NavigationUtils
import com.ixranix.android.reco99fm.general.widget.HeaderView
import com.ixranix.android.reco99fm.liveradio.AudioService
import com.ixranix.android.reco99fm.liveradio.MediaContent
import com.ixranix.android.reco99fm.liveradio.PlayerState
import com.ixranix.android.reco99fm.login.model.realmObject.User
import com.ixranix.android.reco99fm.music.view.PlayingActivity
import com.ixranix.android.reco99fm.myAccount.MyAccountActivity
import com.ixranix.android.reco99fm.payment.ViewPaymentActivity
import com.ixranix.android.reco99fm.settings.profile.LogoutDialog
import com.ixranix.android.reco99fm.settings.profile.ProfileActivity
import com.google.android.exoplayer2.ui.PlayerControlView
import com.jakewharton.rxbinding2.view.RxView
import de.hdodenhof.circleimageview.CircleImageView
import io.reactivex.disposables.CompositeDisposable

class SettingsActivity : PlayingActivity<SettingsViewModel>() {

    /**
     * Holds the click subscriptions added with let, and onDestroy clears them together.
     */
    val mDisposables = CompositeDisposable()

    /**
     * Base-class hook that supplies the Lottie view used for the playing animation.
     */
    override fun getPlayerAnimationView(): LottieAnimationView = findViewById(R.id.player_animation)

    override fun getFloatingControlView() = findViewById<PlayerControlView>(R.id.floating_player_view)

    /**
     * The floating player is the only control view on this screen, so it serves as both the
     * floating control and the whole control list.
     */
    override fun getControlViews(): List<PlayerControlView> {

        return listOf(findViewById(R.id.floating_player_view))
    }

    override fun getLayout() = R.layout.activity_settings

    override fun getViewModelClass() = SettingsViewModel::class.java

    /**
     * Binds the audio service before observing playback, so playback state has a service to come
     * from.
     */
    override fun initView() {
        bindAudioService()
        observePlayingLiveData()
        RxView.clicks(findViewById(R.id.rl_profile))
                .subscribe {
                    NavigationUtils.navigateBetweenActivity(this, ProfileActivity::class.java)
                    eventsManager.fireEvent(getString(R.string.profile_button))
                }.let { mDisposables.add(it) }
        // Tapping the label clicks the switch programmatically, which flips it and runs the same
        // click listener that setUserData installs, so label and switch behave alike.
        RxView.clicks(findViewById<TextView>(R.id.notifications_text))
                .subscribe {
                    findViewById<Switch>(R.id.notifications_switch).performClick()
                }.let { mDisposables.add(it) }
        RxView.clicks(findViewById<TextView>(R.id.mailing_text))
                .subscribe {
                    findViewById<Switch>(R.id.mailing_switch).performClick()
                }.let { mDisposables.add(it) }
        RxView.clicks(findViewById(R.id.policy_text))
                .subscribe {
                    // Opens a titled content screen for the named HTML page, with a title string
                    // and an analytics event per row.
                    NavigationUtils.titleContent(this, getString(R.string.privacy_short), "conditions_new.html", true)
                    eventsManager.fireEvent(getString(R.string.privacy_policy_settings))
                }.let { mDisposables.add(it) }
        RxView.clicks(findViewById(R.id.accessibility_text))
                .subscribe {
                    // makeMainSelectorActivity targets the default browser app as a selector, and
                    // the parsed address is set as the intent data.
                    val browserIntent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN,
                            Intent.CATEGORY_APP_BROWSER).apply { data = Uri.parse("https://www.radio-station.example/") }
                    startActivity(browserIntent)
                }.let { mDisposables.add(it) }
        RxView.clicks(findViewById(R.id.terms_text))
                .subscribe {
                    NavigationUtils.titleContent(this, getString(R.string.terms), "terms_new.html", true)
                    eventsManager.fireEvent(getString(R.string.terms_of_use_settings))
                }.let { mDisposables.add(it) }
        RxView.clicks(findViewById(R.id.about_text))
                .subscribe {
                    NavigationUtils.titleContent(this, getString(R.string.about), "about.html", true)
                    eventsManager.fireEvent(getString(R.string.about_event))
                }.let { mDisposables.add(it) }
        RxView.clicks(findViewById(R.id.contact_us_text))
                .subscribe {
                    NavigationUtils.navigateBetweenActivity(this, ContactUsActivity::class.java)
                    eventsManager.fireEvent(getString(R.string.contact_us_event))
                }.let { mDisposables.add(it) }
        RxView.clicks(findViewById(R.id.account_text))
                .subscribe { NavigationUtils.myAccount(this) }.let { mDisposables.add(it) }
        RxView.clicks(findViewById(R.id.payment_text))
                .subscribe {
                    NavigationUtils.navigateBetweenActivity(this, ViewPaymentActivity::class.java)
                }
        RxView.clicks(findViewById(R.id.logout_text))
                .subscribe {
                    logout()
                    eventsManager.fireEvent(getString(R.string.logout_event))
                }

        // Runs once per creation, so the profile header does not change on resume even though the
        // rows below are refreshed.
        setProfileByUserType()
        // clicking on free register button
        RxView.clicks(findViewById(R.id.free_signin))
                .subscribe {
                    fireEvent(getString(R.string.free_registration))
                    NavigationUtils.logister(this@SettingsActivity, "", "main")
                }
        // Lets the header view follow this activity's lifecycle events.
        lifecycle.addObserver(findViewById<HeaderView>(R.id.header_view))
        findViewById<HeaderView>(R.id.header_view).setBackOrCloseClickListener {
            onBackPressed()
        }
    }

    private fun setProfileByUserType() {
        // A null isAnonymous counts as anonymous, so an unknown user sees the save-playlists text
        // and the free sign-in button instead of the profile image and button.
        findViewById<CircleImageView>(R.id.profile_image).visibility = if (mViewModel.isAnonymous ?: true) View.GONE else View.VISIBLE
        findViewById<RelativeLayout>(R.id.profile_btn_container).visibility = if (mViewModel.isAnonymous ?: true) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.to_save_playlists).visibility = if (mViewModel.isAnonymous ?: true) View.VISIBLE else View.GONE
        findViewById<Button>(R.id.free_signin).visibility = if (mViewModel.isAnonymous ?: true) View.VISIBLE else View.GONE
    }

    override fun onResume() {
        super.onResume()
        // Reloads user data on each resume, so changes made on screens opened from here show up on
        // return.
        setUserData(mViewModel.user.last())
    }

    private fun setUserData(user: User?) {
        // isChecked is read after the click has already flipped it. Turning push on opens the
        // approveMailing flow with flags naming push. Turning it off calls
        // setCommunicationsApproval(null, false), where null leaves the mailing setting untouched.
        findViewById<Switch>(R.id.notifications_switch).setOnClickListener {
            if (findViewById<Switch>(R.id.notifications_switch).isChecked) {
                NavigationUtils.approveMailing(this, true, true,
                        false)
            } else {
                mViewModel.setCommunicationsApproval(null, findViewById<Switch>(R.id.notifications_switch).isChecked)
                eventsManager.fireEvent(getString(R.string.push_notification_button))
            }
        }
        // Mirrors the push switch with the flags swapped: turning mailing off calls
        // setCommunicationsApproval(false, null).
        findViewById<Switch>(R.id.mailing_switch).setOnClickListener {
            if (findViewById<Switch>(R.id.mailing_switch).isChecked) {
                NavigationUtils.approveMailing(this, true, false,
                        true)
            } else {
                mViewModel.setCommunicationsApproval(findViewById<Switch>(R.id.mailing_switch).isChecked, null)
                eventsManager.fireEvent(getString(R.string.mail_notification_button))
            }
        }
        // Setting isChecked in code does not fire the click listeners above, so loading saved
        // values sends no approval requests. A null user leaves both switches unchanged.
        user?.let { findViewById<Switch>(R.id.notifications_switch).isChecked = it.pushActive }
        user?.let { findViewById<Switch>(R.id.mailing_switch).isChecked = it.emailActive }
        // A null user or a null or empty nickname shows "-". The !! is reached only when the
        // nickname is non-empty, which means the user is non-null.
        findViewById<TextView>(R.id.user_name).text = if (user?.nickname.isNullOrEmpty()) {
            "-"
        } else {
            user!!.nickname
        }
        // With a null photo, Glide leaves the placeholder drawable in the circle image.
        Glide.with(this)
                .load(user?.profilePhoto)
                .placeholder(R.drawable.profile_placeholder)
                .into(findViewById<CircleImageView>(R.id.profile_image))

        handleUserType()
    }

    private fun handleUserType() {
        // Unknown flags fall back to the restrictive case. For example, a signed-in user whose
        // isUserFree is null counts as a non-subscriber, so the payment, music and account rows
        // are hidden.
        val isAnonymous = this.mViewModel.isAnonymous ?: true
        val isNonSubscribeUser = isAnonymous || (this.mViewModel.isUserFree ?: true)

        findViewById<TextView>(R.id.payment_text).visibility = if (isNonSubscribeUser) {
            View.GONE
        } else {
            View.VISIBLE
        }
        findViewById<ImageView>(R.id.payment_arrow).visibility = if (isNonSubscribeUser) {
            View.GONE
        } else {
            View.VISIBLE
        }
        findViewById<View>(R.id.payment_divider).visibility = if (isNonSubscribeUser) {
            View.GONE
        } else {
            View.VISIBLE
        }

        findViewById<TextView>(R.id.music_text).visibility = if (isNonSubscribeUser) {
            View.GONE
        } else {
            View.VISIBLE
        }
        findViewById<ImageView>(R.id.music_arrow).visibility = if (isNonSubscribeUser) {
            View.GONE
        } else {
            View.VISIBLE
        }
        findViewById<View>(R.id.music_divider).visibility = if (isNonSubscribeUser) {
            View.GONE
        } else {
            View.VISIBLE
        }
        findViewById<TextView>(R.id.account_text).visibility = if (isNonSubscribeUser) {
            View.GONE
        } else {
            View.VISIBLE
        }
        findViewById<ImageView>(R.id.account_arrow).visibility = if (isNonSubscribeUser) {
            View.GONE
        } else {
            View.VISIBLE
        }
        findViewById<View>(R.id.account_divider).visibility = if (isNonSubscribeUser) {
            View.GONE
        } else {
            View.VISIBLE
        }

        // Hide the payment section for non-admin family pro members. An unknown user or
        // subscription counts as a non-admin without a family plan.
        val subscriptionType = mViewModel.mUserRepository.getSubscriptionType()?.let { User.SubscriptionType.fromInt(it) }
        // This check runs after the subscriber block so it can override it. A paying FAMILY_PRO
        // member who is not an admin has only the payment rows hidden, while music and account
        // stay visible. A null subscription type never matches.
        val isAdmin = mViewModel.unmanagedUser?.isAdmin ?: false
        if (!isAdmin && subscriptionType == User.SubscriptionType.FAMILY_PRO) {
            findViewById<TextView>(R.id.payment_text).visibility = View.GONE
            findViewById<ImageView>(R.id.payment_arrow).visibility = View.GONE
            findViewById<View>(R.id.payment_divider).visibility = View.GONE
        }

        // Handle Settings section
        // Log-out is shown only to signed-in users
        findViewById<TextView>(R.id.logout_text).visibility = if (isAnonymous) {
            View.GONE
        } else {
            View.VISIBLE
        }

        // Notifications, Recommended mailing
        findViewById<TextView>(R.id.notifications_text).visibility = if (isAnonymous) {
            View.GONE
        } else {
            View.VISIBLE
        }
        findViewById<Switch>(R.id.notifications_switch).visibility = if (isAnonymous) {
            View.GONE
        } else {
            View.VISIBLE
        }
        findViewById<View>(R.id.notifications_divider).visibility = if (isAnonymous) {
            View.GONE
        } else {
            View.VISIBLE
        }
        findViewById<TextView>(R.id.mailing_text).visibility = if (isAnonymous) {
            View.GONE
        } else {
            View.VISIBLE
        }
        findViewById<Switch>(R.id.mailing_switch).visibility = if (isAnonymous) {
            View.GONE
        } else {
            View.VISIBLE
        }
        findViewById<View>(R.id.mailing_divider).visibility = if (isAnonymous) {
            View.GONE
        } else {
            View.VISIBLE
        }
    }

    private fun logout() {
        // Playback is stopped only when the user confirms in the dialog. Dismissing it leaves the
        // screen and audio as they are.
        val fragment = LogoutDialog.newInstance()
        fragment.logoutListener = object : LogoutDialog.LogoutListener {
            override fun onLogout() {
                stopAudio() // stops the radio playing
                // Sends the user to the splash screen after audio has been told to stop.
                NavigationUtils.splash(this@SettingsActivity)
            }
        }
        fragment.show(this.supportFragmentManager, "show")
    }

    private fun stopAudio() {
        val intent = Intent(this, AudioService::class.java)
        // AudioService reads the "audio_action" extra. startService delivers this intent to the
        // service, and per the comment in onLogout it stops the radio.
        intent.putExtra("audio_action", 4)
        startService(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        // clear disposes every subscription currently in the container and leaves the container
        // reusable.
        mDisposables.clear()
    }

    /**
     * Left empty, so new media content or player state does not change anything on this screen.
     */
    override fun resolveNewContent(mediaContent: MediaContent, state: PlayerState) {

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // When the account screen reports a cancelled subscription with RESULT_OK, the same result
        // is passed to this screen's caller and settings closes, so the caller can refresh for the
        // changed subscription.
        if (requestCode == MyAccountActivity.CANCEL_SUBSCRIPTION && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }
}
