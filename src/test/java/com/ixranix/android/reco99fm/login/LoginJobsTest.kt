/*
 * Drives the sign-up screen reached from the settings of a first start's main screen. It covers
 * sign-up by an emailed link checked against the stub server's outbox, Google and Facebook
 * sign-in, the consent box that gates them, and the terms and about pages. openLogin and
 * openEmailPage walk the app to a starting page, while page() and awaitPage read which fragment
 * the login navigation host shows. No outside app is started: each sign-in request lands in
 * host.external, and the test answers it with shadowOf(login).receiveResult as that app would.
 */
package com.ixranix.android.reco99fm.login

import android.app.Activity
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.JsonParser
import com.ixranix.android.reco99fm.Accounts
import com.ixranix.android.reco99fm.AppHost
import com.ixranix.android.reco99fm.BindsRealServices
import com.ixranix.android.reco99fm.OnBoarding.view.activity.OnBoardingActivity
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.call
import com.ixranix.android.reco99fm.click
import com.ixranix.android.reco99fm.general.GeneralDialog
import com.ixranix.android.reco99fm.general.utils.NavigationUtils
import com.ixranix.android.reco99fm.login.model.realmObject.User
import com.ixranix.android.reco99fm.login.model.repository.UserRepository
import com.ixranix.android.reco99fm.login.view.EmailConfirmationFragment
import com.ixranix.android.reco99fm.login.view.EnterEmailFragment
import com.ixranix.android.reco99fm.login.view.LogisterActivity
import com.ixranix.android.reco99fm.login.view.LogisterFragment
import com.ixranix.android.reco99fm.login.view.TitleContentActivity
import com.ixranix.android.reco99fm.login.view.TitleContentFragment
import com.ixranix.android.reco99fm.music.view.PlaylistActivity
import com.ixranix.android.reco99fm.open
import com.ixranix.android.reco99fm.settings.SettingsActivity
import com.ixranix.android.reco99fm.toMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.net.URLEncoder

/**
 * Jobs 5-7: sign-up by email link, Google and Facebook behind the consent box, and the terms pages, each from the
 * settings' sign-up row of a first start's main screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LoginJobsTest : BindsRealServices() {
    @get:Rule
    val host = AppHost()

    /**
     * Main screen, settings gear, then the sign-up row; the login activity is returned so the
     * Google and Facebook tests can deliver results to it.
     */
    private fun openLogin(): LogisterActivity {
        host.toMain()
        host.click(R.id.ivbtn_gear)
        host.awaitScreen(SettingsActivity::class.java)
        host.click(R.id.free_signin)
        return host.awaitScreen(LogisterActivity::class.java)
    }

    /** The email page, reached with the consent box ticked. */
    private fun openEmailPage() {
        openLogin()
        // The box is ticked first; unticked, the email button only animates the consent text, as
        // the consent test shows.
        host.click(R.id.i_agree_checkbox)
        host.click(R.id.iv_email)
        awaitPage(EnterEmailFragment::class.java)
    }

    /** The login graph's page on screen. */
    private fun page(): Fragment? = (host.current as AppCompatActivity).supportFragmentManager
        .findFragmentById(R.id.nav_host_fragment)?.childFragmentManager?.primaryNavigationFragment

    private fun awaitPage(type: Class<*>) {
        // Waits up to 3000 for the page to be of the given type; the assertion then names the page
        // actually shown when it is not.
        host.settle(3000) { type.isInstance(page()) }
        assertTrue("on ${page()}", type.isInstance(page()))
    }

    /**
     * Generic in the view type, so each caller picks it, as in view<EditText>(...).
     */
    private fun <T : View> view(id: Int): T = host.current.findViewById(id)

    /** The last sign-in link the server mailed to this address, null when none. */
    private fun mailed(email: String): String? = host.call("GET", "/stub/outbox?email=" + URLEncoder.encode(email, "UTF-8"))
        .let { (code, body) -> if (code == 200) JsonParser.parseString(body).asJsonObject["link"].asString else null }

    @Test
    fun emailLinkSignUpCompletesWhenTheMailedLinkOpensTheApp() {
        openEmailPage()

        // An incomplete address is refused before anything is sent: the error line shows and the
        // outbox has no link for it.
        view<EditText>(R.id.enter_email_input).setText("dana@example")
        host.click(R.id.continue_email)
        assertEquals(View.VISIBLE, view<View>(R.id.invalid_email).visibility)
        assertEquals(null, mailed("dana@example"))
        host.screenshot("login-email-invalid")

        view<EditText>(R.id.enter_email_input).setText("dana@example.com")
        host.click(R.id.continue_email)
        awaitPage(EmailConfirmationFragment::class.java)
        assertEquals("dana@example.com", view<TextView>(R.id.user_email).text.toString())
        // The first link is kept so the resend can be shown to mail a different one.
        val first = mailed("dana@example.com")!!
        host.click(R.id.resend_email)
        assertEquals(View.VISIBLE, view<View>(R.id.email_resent).visibility)
        assertNotEquals(first, mailed("dana@example.com"))
        host.screenshot("login-email-sent")

        // Changing the address returns to the email page with the address still filled, so
        // continuing at once reaches the confirmation page again.
        host.click(R.id.change_email)
        awaitPage(EnterEmailFragment::class.java)
        host.click(R.id.continue_email)
        awaitPage(EmailConfirmationFragment::class.java)
        host.click(R.id.back_to_lobby)
        awaitPage(LogisterFragment::class.java)

        // Opening the last mailed link, as a mail app would, completes sign-in and leads to
        // onboarding; the Firebase user and the free subscription confirm the new account.
        host.open(mailed("dana@example.com")!!)
        host.awaitScreen(OnBoardingActivity::class.java)
        assertEquals("dana@example.com", FirebaseAuth.getInstance().currentUser!!.email)
        assertEquals(User.SubscriptionType.FREE.numeric, UserRepository().getSubscriptionType())
    }

    /** With the server out of reach the link is not sent, and the continue button comes back with its label. */
    @Test
    fun emailThatCannotBeSentLeavesContinueReady() {
        openEmailPage()
        view<EditText>(R.id.enter_email_input).setText("dana@example.com")
        // With the server stopped before continuing, the send request fails.
        host.server.stop()
        host.click(R.id.continue_email)
        // Waits for the loader to go, then checks that the button works again and shows its own
        // label.
        host.settle(5000) { view<View>(R.id.loader).visibility == View.GONE }
        assertTrue(view<View>(R.id.continue_email).isEnabled)
        assertEquals(host.current.getString(R.string.continue_), view<TextView>(R.id.continue_email).text.toString())
    }

    /**
     * Google, Facebook and email act only with the consent box ticked; after a visit to the email page, Google's
     * account signs up, its sign-in counted once. The landscape background video fills the height at its own ratio.
     */
    @Test
    fun signInButtonsNeedConsentThenGoogleSignsUp() {
        val app = RuntimeEnvironment.getApplication()
        // The shadow retriever gives only metadata added for a source, so the raw background video
        // is given a 1280 by 720 size, a 16:9 ratio.
        val video = DataSource.toDataSource(app, Uri.parse("android.resource://${app.packageName}/${R.raw.registration_new}"))
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280")
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720")
        val login = openLogin()
        host.settle(4000)
        host.screenshot("login")
        val background = view<View>(R.id.video_view)
        // The video fills its parent's height, and its width is that height times 16/9 within one
        // pixel: a height of 640 gives about 1138.
        assertEquals((background.parent as View).height, background.measuredHeight)
        assertEquals(background.measuredHeight * 16 / 9.0, background.measuredWidth.toDouble(), 1.0)
        val terms = view<TextView>(R.id.i_approve_text)
        // Without consent each button only animates the approval text; clearing the animation
        // before each click shows that this click started a new one.
        for (button in listOf(R.id.iv_google, R.id.fl_facebook, R.id.iv_email)) {
            terms.clearAnimation()
            view<View>(button).performClick()
            assertNotNull(terms.animation)
        }
        host.settle(700)
        // No sign-in request went out and the page did not change.
        assertTrue(host.external.isEmpty())
        assertTrue(page() is LogisterFragment)

        host.click(R.id.i_agree_checkbox)
        host.click(R.id.iv_email)
        awaitPage(EnterEmailFragment::class.java)
        // Back from the email page returns to the sign-up page; the box is clicked again before
        // Google, so the test expects it to be unticked after that return.
        login.onBackPressed()
        awaitPage(LogisterFragment::class.java)
        host.click(R.id.i_agree_checkbox)
        host.click(R.id.iv_google)
        // Exactly one outside intent: the Google sign-in request.
        val signIn = host.external.single()
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, signIn.action)
        // Answers as the Google activity would, with only an email in the result.
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, Intent().putExtra(GoogleSignIn.EXTRA_EMAIL, "gal@example.com"))

        host.awaitScreen(OnBoardingActivity::class.java)
        assertEquals("gal@example.com", FirebaseAuth.getInstance().currentUser!!.email)
        assertEquals(User.SubscriptionType.FREE.numeric, UserRepository().getSubscriptionType())
        // Analytics events show up in the FirebaseAnalytics log tag as "event <name> ..."; the
        // Google sign-in event must appear once, even after the earlier visit to the email page.
        val signedIn = "event " + app.getString(R.string.sign_in_google) + " "
        assertEquals(1, ShadowLog.getLogsForTag("FirebaseAnalytics").count { it.msg.startsWith(signedIn) })
    }

    /** A Facebook account without an email is told so, and the sign-in buttons come back in place of the loader. */
    @Test
    fun facebookAccountWithoutAnEmailIsToldSo() {
        val login = openLogin()
        host.click(R.id.i_agree_checkbox)
        host.click(R.id.fl_facebook)
        // A Facebook result carrying an id but no email.
        shadowOf(login).receiveResult(host.external.single(), Activity.RESULT_OK, Intent().putExtra(LoginManager.EXTRA_ID, "fb2"))
        val dialog = Accounts(host).shown<GeneralDialog>()
        assertTrue(Accounts(host).texts(dialog).contains(login.getString(R.string.we_could_not_find_an_email_in_your_facebook_account)))
        // After the dialog, the sign-in buttons are back and the loader is hidden.
        assertEquals(View.VISIBLE, view<View>(R.id.ll_register_with_fc_or_google).visibility)
        assertEquals(View.GONE, view<View>(R.id.loader).visibility)
    }

    /**
     * An anonymous listener (questionnaire and approvals done) who liked a playlist signs up with Facebook: main
     * opens and returns to that playlist, now liked (job 9's return after login).
     */
    @Test
    fun facebookSignUpReturnsToTheLikedPlaylist() {
        val main = host.toMain()
        // The questionnaire and approvals are sent through the API, as the app sends them, so this
        // listener is past them.
        host.call("PUT", "/api/v1/onBoarding/user", """{"gender":1,"nickname":"Noa","questions":[]}""")
        host.call("PUT", "/api/v1/user/approvals", """{"pushActive":true,"emailActive":true,"deviceToken":"d"}""")
        // Opens login with the playlist h1 and "playlist" as the screen to return to.
        NavigationUtils.logister(main, "h1", "playlist")
        val login = host.awaitScreen(LogisterActivity::class.java)
        assertEquals("playlist", login.intent.getStringExtra("screen"))
        host.click(R.id.i_agree_checkbox)
        host.click(R.id.fl_facebook)
        val signIn = host.external.single()
        assertEquals(LoginManager.ACTION_LOGIN, signIn.action)
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK,
            Intent().putExtra(LoginManager.EXTRA_ID, "fb1").putExtra(LoginManager.EXTRA_EMAIL, "noa@example.com"))

        // After Facebook sign-in, the app returns to the playlist screen for h1.
        val playlist = host.awaitScreen(PlaylistActivity::class.java)
        assertEquals("h1", playlist.intent.getStringExtra("current_media_content_id"))
        assertEquals("noa@example.com", FirebaseAuth.getInstance().currentUser!!.email)
        // The server's liked list for the new account holds h1.
        assertTrue(host.call("GET", "/api/v1/user/like/one_track_playlist").second.contains("\"h1\""))
    }

    /** The login's first link opens the terms page from assets; the settings' about row opens the about page. */
    @Test
    fun termsFromLoginAndAboutFromSettings() {
        openLogin()
        val text = view<TextView>(R.id.i_approve_text)
        val spanned = text.text as Spanned
        // The span that starts earliest in the text is the first link, and its onClick is called
        // directly.
        spanned.getSpans(0, spanned.length, ClickableSpan::class.java).minByOrNull { spanned.getSpanStart(it) }!!.onClick(text)
        awaitPage(TitleContentFragment::class.java)
        assertEquals(host.current.getString(R.string.terms), view<TextView>(R.id.title).text.toString())
        // The content comes from assets and begins with "Terms of use".
        assertTrue(view<TextView>(R.id.content).text.startsWith("Terms of use"))
        host.screenshot("terms")
        host.current.onBackPressed()
        awaitPage(LogisterFragment::class.java)

        // Closing the login returns to settings, where the about row opens its own page.
        host.click(R.id.close)
        host.awaitScreen(SettingsActivity::class.java)
        host.click(R.id.about_text)
        host.awaitScreen(TitleContentActivity::class.java)
        // Gives the about page time to load its text before it is read.
        host.settle(500)
        assertTrue(view<TextView>(R.id.content).text.startsWith("About the app"))
    }
}
