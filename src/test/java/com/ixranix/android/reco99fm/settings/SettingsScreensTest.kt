/*
 * Drives the profile and contact-us screens that settings opens, and the push messaging service,
 * through the app that the AppHost rule runs against the stub server. Each screen test first signs
 * a listener up with Accounts. It then opens the screen through fromSettings or host.launch and
 * fills fields with the text and type helpers. Finally it checks the screen and what the server or
 * the stored user now holds. The push test calls EcoMessagingService's callbacks directly and
 * reads the posted notification and its pending intent through Robolectric's shadows.
 */
package com.ixranix.android.reco99fm.settings

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.messaging.RemoteMessage
import com.ixranix.android.reco99fm.AppHost
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.RadioEco99fmMain
import com.ixranix.android.reco99fm.general.EcoProApplication
import com.ixranix.android.reco99fm.general.GeneralDialog
import com.ixranix.android.reco99fm.general.utils.EcoPreferences
import com.ixranix.android.reco99fm.login.model.repository.UserRepository
import com.ixranix.android.reco99fm.main.view.activity.MainActivity
import com.ixranix.android.reco99fm.settings.profile.ProfileActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.net.URL
import com.ixranix.android.reco99fm.liveradio.AudioServiceBinding

/** The screens settings opens (profile, contact us) and the push service. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SettingsScreensTest {
    /**
     * Both rules are instance fields, so JUnit builds a fresh host and a fresh audio binding for
     * every test method.
     */
    @get:Rule
    val host = AppHost()
    @get:Rule
    val audio = AudioServiceBinding()
    /**
     * The Robolectric application: the source of the permission grants, string resources, package
     * queries and the notification manager used below.
     */
    private val app = RuntimeEnvironment.getApplication()

    /** Settings as MainActivity's header gear opens it, then its row. */
    private fun <T : Activity> fromSettings(row: Int, screen: Class<T>): T {
        // The row is clicked on the settings screen that openSettings returns, so `row` must be a
        // view id that lives on that screen.
        host.openSettings().click(row)
        // The result is cast to T by awaitScreen, so a wrong class makes the wait fail rather than
        // returning the wrong activity.
        return host.awaitScreen(screen)
    }

    /**
     * Throws if the id is not found or is not a TextView; the value is copied to a String so it
     * can be compared with assertEquals.
     */
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    @Test
    fun profileEditsNameBirthDateGenderAndPhoto() {
        Accounts.signUp("listener@example.com")
        val profile = fromSettings(R.id.rl_profile, ProfileActivity::class.java)
        assertEquals("listener@example.com", profile.text(R.id.tv_mail))
        host.screenshot("profile")

        profile.click(R.id.btn_edit)
        host.settle(300)
        profile.type(R.id.et_user_name, "Dana")
        profile.click(R.id.tv_date_of_birth)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run {
            // DatePicker months count from zero, so month 4 is May; this is why the saved date
            // reads "17/05/1990" further down.
            updateDate(1990, 4, 17)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        profile.click(R.id.girl_container)
        // the camera button asks for the camera and storage; the person allows, then takes a photo
        profile.click(R.id.ivbtn_camera)
        val asked = shadowOf(profile).lastRequestedPermission
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        // IntArray(size) is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
        // requested permission is reported as granted.
        profile.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
        host.settle(300)
        // The camera step goes out as a chooser intent; `last` takes the newest one and throws if
        // none was sent.
        val chooser = host.external.last { it.action == Intent.ACTION_CHOOSER }
        // The screen receives a 40x40 bitmap under the "data" extra as a successful result of that
        // chooser.
        shadowOf(profile).receiveResult(chooser, Activity.RESULT_OK,
            Intent().putExtra("data", Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)))
        host.screenshot("profile_edit")
        profile.click(R.id.btn_save)

        // The wait ends once tv_user_name exists, which is the view-mode name field that the saved
        // profile shows.
        host.settle(10_000) { it.findViewById<View>(R.id.tv_user_name) != null }
        assertEquals(listOf("Dana", "17/05/1990"), listOf(profile.text(R.id.tv_user_name), profile.text(R.id.tv_date_of_birth)))
        val user = UserRepository().getCurrentUser()!!
        // The girl row was clicked above, and it is stored as gender 2.
        assertEquals(2, user.gender)
        // the photo went to storage under the profile photos' prefix, and its URL to the user
        assertTrue(user.profilePhoto!!, user.profilePhoto!!.startsWith(System.getProperty("reco99fm.server") + "/stub/storage/images/user_profile_photo"))
        // The photo URL is fetched over the network, and only its first byte is checked against
        // 0xFF.
        assertEquals(0xFF.toByte(), URL(user.profilePhoto).readBytes()[0])
    }

    @Test
    fun contactUsSendsTheMessage() {
        Accounts.signUp("listener@example.com")
        val contact = fromSettings(R.id.contact_us_text, ContactUsActivity::class.java)
        assertEquals("listener@example.com", contact.text(R.id.email_input))
        contact.type(R.id.phone_input, "0521234567")
        contact.type(R.id.message_input, "More jazz in the mornings")
        host.screenshot("contact_us")
        contact.click(R.id.send)

        // Success shows up as a GeneralDialog fragment; the test waits for it before reading the
        // server's record.
        host.settle(10_000) { (contact as FragmentActivity).supportFragmentManager.fragments.any { it is GeneralDialog } }
        // `single()` also proves that exactly one contact-us message reached the server, not none
        // and not a duplicate.
        val sent = Accounts.server("/stub/contact-us").getAsJsonArray("items").single().asJsonObject
        assertEquals(listOf("listener@example.com", "0521234567", "More jazz in the mornings"),
            listOf("mail", "phone", "content").map { sent.get(it).asString })
        val dialog = (contact as FragmentActivity).supportFragmentManager.fragments.single { it is GeneralDialog }
        // Closing the success dialog leaves the contact screen and returns to settings, which the
        // next line waits for.
        dialog.requireView().findViewById<View>(R.id.btn_close).performClick()
        host.awaitScreen(SettingsActivity::class.java)
    }

    @Test
    fun contactUsChecksItsFieldsAndShowsAFailureInline() {
        Accounts.signUp("listener@example.com")
        // Launched directly rather than through settings, since only the form's own checks are
        // under test.
        val contact = host.launch(Intent(app, ContactUsActivity::class.java))
        contact.type(R.id.email_input, "listener@")
        contact.type(R.id.phone_input, "12345")
        // A message of only spaces and a newline must count as empty, so invalid_message is
        // expected to show.
        contact.type(R.id.message_input, " \n ")
        contact.click(R.id.send)
        assertEquals(listOf(true, true, true), contact.shown(R.id.invalid_email, R.id.invalid_phone, R.id.invalid_message))

        // valid fields (the phone may stay empty) but no server: the failure shows under the form
        contact.type(R.id.email_input, "listener@example.com")
        contact.type(R.id.phone_input, "")
        contact.type(R.id.message_input, "Hello")
        // With the stub server stopped, the send can only fail, and that failure is what must
        // appear in invalid_content.
        host.server.stop()
        contact.click(R.id.send)
        host.settle(10_000) { it.findViewById<View>(R.id.invalid_content).visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.message_failed), contact.text(R.id.invalid_content))
        // The earlier field errors are cleared once the fields are valid; only the send failure
        // remains.
        assertEquals(listOf(false, false, false), contact.shown(R.id.invalid_email, R.id.invalid_phone, R.id.invalid_message))
        // The send button is still enabled after the failure, so the listener can try again.
        assertTrue(contact.findViewById<View>(R.id.send).isEnabled)
    }

    @Test
    fun pushMessagesShowOnTheAppChannelAndNewTokensGoToTheServer() {
        // Asks the package manager which of the app's own services handle the Firebase messaging
        // action; exactly one must, EcoMessagingService.
        val registered = app.packageManager.queryIntentServices(
            Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0)
        assertEquals(listOf(EcoMessagingService::class.java.name), registered.map { it.serviceInfo.name })
        val service = Robolectric.buildService(EcoMessagingService::class.java).create().get()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun receive(): Intent {
            service.onMessageReceived(RemoteMessage("New shows", "Tickets are out", mapOf("screen" to "tickets")))
            // receive() reads notification id 1346 on each call, so the second call checks
            // whichever notification was last posted under that id.
            val notification = notifications.getNotification(1346)
            assertEquals(app.getString(R.string.eco_notifications_channel), notification.channelId)
            assertEquals("New shows", notification.extras.getString(Notification.EXTRA_TITLE))
            assertTrue(notification.contentIntent.isImmutable)
            // The intent saved in the pending intent must carry the message's "screen" data
            // through to the screen it opens.
            return shadowOf(notification.contentIntent).savedIntents.last().also { assertEquals("tickets", it.getStringExtra("screen")) }
        }
        // the app in the background opens at the splash, in the foreground (as ProcessLifecycleOwner tells) at main
        assertEquals(RadioEco99fmMain::class.java.name, receive().component?.className)
        // A static flag; the finally block puts it back so later tests start with the app in the
        // background.
        EcoProApplication.isAppInForeground = true
        try {
            assertEquals(MainActivity::class.java.name, receive().component?.className)
        } finally {
            EcoProApplication.isAppInForeground = false
        }
        // The sign-up comes before onNewToken, so the token can be stored for a signed-in user's
        // uid.
        Accounts.signUp("listener@example.com")

        service.onNewToken("token-2")
        // Waits until the server lists token-2 among the current user's device tokens, then checks
        // that it was also kept in preferences.
        Accounts.idle { "token-2" in Accounts.deviceTokens(FirebaseAuth.getInstance().currentUser!!.uid) }
        assertEquals("token-2", EcoPreferences.getInstance().instanceId)
    }
}
