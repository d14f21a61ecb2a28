/*
 * Drives the card screens against the test server through AppHost and the Accounts helper, then
 * reads the server's user record back to check what was stored. Each test first builds a Pro user
 * whose card expires this month, then exercises ViewPaymentActivity, EnterPaymentActivity or the
 * CardExpirationDialog shown at start. The PayMe acceptance flag decides whether a submitted card
 * goes through: one test turns it on before paying, the refusal test leaves it alone. The After
 * hook closes Accounts after every test.
 */
package com.ixranix.android.reco99fm.payment

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.braintreepayments.cardform.utils.CardType
import com.ixranix.android.reco99fm.Accounts
import com.ixranix.android.reco99fm.AppHost
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.click
import com.ixranix.android.reco99fm.general.GeneralDialog
import com.jaldeno.android.PayMe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.text.SimpleDateFormat
import java.util.Date

/** Job 27: the card on file (view, edit through the payment SDK's stand-in), the card-expiry prompt at start. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PaymentTest {
    @get:Rule
    val host = AppHost()
    private val accounts = Accounts(host)
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Two-digit month then two-digit year for today; the tests expect a card with this expiry to
     * count as about to expire.
     */
    private val thisMonth = SimpleDateFormat("MMyy").format(Date())

    @After
    fun close() = accounts.close()

    /**
     * Signs up a user, stores a card expiring this month and puts them on plan 1; the returned
     * Person is what card() looks up.
     */
    private fun proUser() = accounts.appUser("pro@example.com", "Pro") {
        accounts.card(it, thisMonth)
        accounts.plan(it, 1)
    }

    /**
     * Read from the server's user record, so the asserts check what was stored rather than what a
     * screen shows.
     */
    private fun card(p: Accounts.Person) = accounts.user(p).getAsJsonObject("paymentMethodData")

    @Test
    fun viewPaymentShowsTheCardAndEditsItWithTheSdksAcceptance() {
        val me = proUser()
        val view = host.launch(Intent(app, ViewPaymentActivity::class.java))
        // The stored card's mask is 411111******1111 (see the refusal test), shown with only its
        // last four digits.
        assertEquals("****1111", view.findViewById<TextView>(R.id.card_number_masked).text.toString())
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.card_about_to_expire).visibility)
        // The card art is matched by the drawable's resource id against the card library's Visa
        // front image.
        assertEquals(CardType.VISA.frontResource, shadowOf(view.findViewById<ImageView>(R.id.card_image).drawable).createdFromResId)
        host.screenshot("view_payment")

        view.findViewById<View>(R.id.edit_payment_details).performClick()
        val screen = host.awaitScreen(EnterPaymentActivity::class.java)
        assertEquals(app.getString(R.string.edit_payment_details), screen.findViewById<TextView>(R.id.title).text.toString())
        // Must be set before pay(); with acceptance off the payment is refused and the card stays
        // unchanged.
        PayMe.setTestAccepts(true)
        accounts.pay(screen, "enter_payment")
        accounts.shown<GeneralDialog>().click(R.id.btn_close)
        // After the success dialog closes, this waits for ViewPaymentActivity to be on top again
        // so the asserts below read the refreshed view.
        host.settle(3000) { it is ViewPaymentActivity }

        // The server keeps the first six and last four digits of the Mastercard that pay()
        // entered.
        assertEquals("555555******4444", card(me).get("cardMask").asString)
        assertEquals("****4444", view.findViewById<TextView>(R.id.card_number_masked).text.toString())
        // The new card is no longer flagged as expiring, so the notice is hidden.
        assertEquals(View.GONE, view.findViewById<View>(R.id.card_about_to_expire).visibility)
        assertEquals(CardType.MASTERCARD.frontResource, shadowOf(view.findViewById<ImageView>(R.id.card_image).drawable).createdFromResId)
    }

    /** Without a test's own acceptance the SDK refuses: the error dialog shows and nothing reaches the server. */
    @Test
    fun paymentIsRefusedByDefault() {
        val me = proUser()
        host.launch(Intent(app, ViewPaymentActivity::class.java)).findViewById<View>(R.id.edit_payment_details).performClick()
        val screen = host.awaitScreen(EnterPaymentActivity::class.java)
        accounts.pay(screen)

        assertEquals(app.getString(R.string.oops), accounts.texts(accounts.shown<GeneralDialog>()).first())
        // The pay button is enabled again after the refusal.
        assertTrue(screen.findViewById<View>(R.id.secured_payment_button).isEnabled)
        // Nothing reached the server: still the Visa ending 1111.
        assertEquals("411111******1111", card(me).get("cardMask").asString)
    }

    @Test
    fun cardExpiryPromptAtStartOpensThePaymentScreen() {
        val me = proUser()
        accounts.launchMain()
        // The expiring card makes the main screen open this prompt on start.
        val prompt = accounts.shown<CardExpirationDialog>()
        // Captured from the dialog's own window, which is outside the activity's view tree.
        host.screenshot("card_expiration", root = prompt.dialog!!.window!!.decorView)

        prompt.click(R.id.btn_edit_payment)
        val screen = host.awaitScreen(EnterPaymentActivity::class.java)

        assertEquals(app.getString(R.string.edit_payment_details), screen.findViewById<TextView>(R.id.title).text.toString())
        // Opening the payment screen from the prompt clears the server's expiryPopup flag.
        assertFalse(card(me).get("expiryPopup").asBoolean)
    }
}
