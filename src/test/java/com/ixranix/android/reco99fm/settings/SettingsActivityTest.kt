/*
 * Runs SettingsActivity against the test server with AppHost and the AudioServiceBinding rule,
 * creating each test's user through Accounts before the screen opens. Row taps are checked through
 * the next intent Robolectric recorded, and the logout dialog through its fragment tag "show". The
 * rows for each user type are checked as lists of visibilities. Consent changes are read back from
 * UserRepository's current user, and Accounts.idle runs the main looper until a condition holds or
 * 15 seconds pass.
 */
package com.ixranix.android.reco99fm.settings

import android.content.Intent
import android.view.View
import android.widget.Switch
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import com.google.firebase.auth.FirebaseAuth
import com.ixranix.android.reco99fm.AppHost
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.RadioEco99fmMain
import com.ixranix.android.reco99fm.general.utils.EcoPreferences
import com.ixranix.android.reco99fm.login.model.repository.UserRepository
import com.ixranix.android.reco99fm.login.view.TitleContentActivity
import com.ixranix.android.reco99fm.myAccount.MyAccountActivity
import com.ixranix.android.reco99fm.payment.ViewPaymentActivity
import com.ixranix.android.reco99fm.settings.profile.LogoutDialog
import com.ixranix.android.reco99fm.settings.profile.ProfileActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import com.ixranix.android.reco99fm.liveradio.AudioServiceBinding

/** Settings from MainActivity's header gear: rows by user type, logout, and the consent switches with their approval screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SettingsActivityTest {
    @get:Rule
    val host = AppHost()
    @get:Rule
    val audio = AudioServiceBinding()
    private val app = RuntimeEnvironment.getApplication()

    private fun openSettings() = host.openSettings()

    @Test
    fun eachRowOpensItsScreen() {
        // A family admin with a card, so every row, the payment row among them, is present.
        Accounts.familyAdmin()
        val settings = openSettings()
        host.screenshot("settings")
        val rows = mapOf(
            R.id.rl_profile to ProfileActivity::class.java, R.id.contact_us_text to ContactUsActivity::class.java,
            R.id.account_text to MyAccountActivity::class.java, R.id.payment_text to ViewPaymentActivity::class.java,
            R.id.policy_text to TitleContentActivity::class.java, R.id.terms_text to TitleContentActivity::class.java,
            R.id.about_text to TitleContentActivity::class.java, R.id.notifications_text to ApproveMailingActivity::class.java,
            R.id.mailing_text to ApproveMailingActivity::class.java
        )
        for ((row, screen) in rows) {
            settings.click(row)
            // nextStartedActivity pops the recorded intent, so each check sees only the intent
            // started by that row's click.
            assertEquals(screen.name, shadowOf(app).nextStartedActivity?.component?.className)
        }
        settings.click(R.id.accessibility_text)
        // Accessibility opens in a browser, shown by the browser category on the intent's
        // selector.
        assertTrue(shadowOf(app).nextStartedActivity.selector.hasCategory(Intent.CATEGORY_APP_BROWSER))
        settings.click(R.id.logout_text)
        host.settle(300)
        // After a 300 ms settle the LogoutDialog sits under the tag show.
        assertTrue((settings as FragmentActivity).supportFragmentManager.findFragmentByTag("show") is LogoutDialog)
    }

    @Test
    fun logoutEndsTheSessionAndStartsAgainAtTheSplash() {
        Accounts.signUp("listener@example.com")
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        // Sign-up registered exactly this device's token on the server.
        assertEquals(listOf(Accounts.deviceToken()), Accounts.deviceTokens(uid))
        // A stored like target that logout has to clear.
        EcoPreferences.getInstance().setContentToLike("p1")
        val settings = openSettings() as FragmentActivity
        settings.click(R.id.logout_text)
        host.settle(300)
        val dialog = settings.supportFragmentManager.findFragmentByTag("show") as LogoutDialog
        dialog.requireView().findViewById<View>(R.id.btn_logout).performClick()
        // the listener closes the dialog (back) while the sign-out runs; the session ends all the same
        ViewModelProviders.of(settings).get(SettingsViewModel::class.java).mLiveData.observe(settings) {
            if (it is SettingsViewState.Logout) {
                dialog.dismiss()
                settings.supportFragmentManager.executePendingTransactions()
            }
        }

        // Logout starts the app again at RadioEco99fmMain.
        host.awaitScreen(RadioEco99fmMain::class.java)
        // the server forgot this device; local user, Firebase and preferences are cleared
        assertEquals(emptyList<String>(), Accounts.deviceTokens(uid))
        assertFalse(UserRepository().getUserResults().any { it.email == "listener@example.com" })
        // Firebase now has no user, or a different one.
        assertNotEquals(uid, FirebaseAuth.getInstance().currentUser?.uid)
        assertEquals("", EcoPreferences.getInstance().contentToLike)
    }

    @Test
    fun rowsFollowTheUserType() {
        Accounts.signUp(null)
        openSettings().run {
            // Anonymous: only the free sign-in prompt, with no profile, logout, switches or plan
            // rows.
            assertEquals(listOf(false, false, true), shown(R.id.profile_image, R.id.profile_btn_container, R.id.free_signin))
            assertEquals(List(6) { false }, shown(R.id.logout_text, R.id.notifications_switch, R.id.mailing_switch,
                R.id.account_text, R.id.music_text, R.id.payment_text))
        }
        Accounts.signUp("free@example.com")
        openSettings().run {
            // Signed-in free user: profile, logout and both switches, but none of the plan rows.
            assertEquals(listOf(true, true, false), shown(R.id.profile_image, R.id.profile_btn_container, R.id.free_signin))
            assertEquals(listOf(true, true, true, false, false, false), shown(R.id.logout_text, R.id.notifications_switch,
                R.id.mailing_switch, R.id.account_text, R.id.music_text, R.id.payment_text))
        }
        // a family plan member who is not its admin has the plan's rows but not the payment ones
        Accounts.familyMember()
        openSettings().run {
            // The account and music rows show; the payment row and its arrow stay hidden.
            assertEquals(listOf(true, true, false, false), shown(R.id.account_text, R.id.music_text, R.id.payment_text, R.id.payment_arrow))
        }
    }

    @Test
    fun pushSwitchGoesOnThroughTheApprovalScreenAndOffAtOnce() {
        Accounts.signUp("listener@example.com")
        val settings = openSettings()
        val push = settings.findViewById<Switch>(R.id.notifications_switch)
        // Turning push on goes through ApproveMailingActivity: approve push there, then continue.
        push.performClick()
        val approve = host.awaitScreen(ApproveMailingActivity::class.java)
        host.screenshot("approve_mailing")
        approve.click(R.id.push_approval_container)
        approve.click(R.id.continue_delivery)

        host.awaitScreen(SettingsActivity::class.java)
        assertTrue(push.isChecked)
        assertTrue(UserRepository().getCurrentUser()!!.pushActive)
        // Only push was approved on that screen, so the email approval flag stays false.
        assertFalse(UserRepository().getCurrentUser()!!.hasSeenEmailApproval)

        // Turning it off needs no approval screen; idle waits for the stored user to show push
        // off.
        push.performClick()
        Accounts.idle { !UserRepository().getCurrentUser()!!.pushActive }
    }

    /** Mailing turned off earlier; the approval screen the splash opens shows push only and leaves mailing off. */
    @Test
    fun approvalScreenLeavesAConsentItDoesNotShow() {
        Accounts.signUp("listener@example.com")
        // Mailing is turned off on the server first and the reply stored as the local user.
        UserRepository().addOrUpdate(Accounts.await(UserRepository().setCommunicationsApproval(false, null, Accounts.deviceToken())))
        val approve = host.launch(Intent(app, ApproveMailingActivity::class.java).putExtra("screen", "main"))
        // Only the push consent is offered, since mailing is already off.
        assertEquals(listOf(true, false), approve.shown(R.id.push_approval_container, R.id.mailing_approval_container))
        approve.click(R.id.push_approval_container)
        approve.click(R.id.continue_delivery)

        // Waits until the stored user records that the push approval was seen.
        Accounts.idle { UserRepository().getCurrentUser()!!.hasSeenPushApproval }
        assertTrue(UserRepository().getCurrentUser()!!.pushActive)
        assertFalse(UserRepository().getCurrentUser()!!.emailActive)
    }
}
