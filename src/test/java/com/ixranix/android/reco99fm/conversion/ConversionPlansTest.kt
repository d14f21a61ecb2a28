/*
 * Tests the plans screen inside the hosted app with the stub server. Accounts sets up the
 * listener, the card and the plan, and each test reaches the screen by clicking through the app.
 * Each test then asserts the subscription the server recorded, together with what the screens
 * show. page waits for the pager's adapter, checks that the plan types come in order, and selects
 * the requested page. The fixed qualifiers and native graphics give the screenshot a set size and
 * real drawing.
 */
package com.ixranix.android.reco99fm.conversion

import android.content.Intent
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.ixranix.android.reco99fm.Accounts
import com.ixranix.android.reco99fm.AppHost
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.click
import com.ixranix.android.reco99fm.general.ActionsDialog
import com.ixranix.android.reco99fm.general.GeneralDialog
import com.ixranix.android.reco99fm.login.model.realmObject.User
import com.ixranix.android.reco99fm.login.model.repository.UserRepository
import com.ixranix.android.reco99fm.main.view.activity.MainActivity
import com.ixranix.android.reco99fm.myAccount.InviteMembersActivity
import com.ixranix.android.reco99fm.myAccount.MyAccountActivity
import com.ixranix.android.reco99fm.myMusic.MusicCarousel
import com.ixranix.android.reco99fm.navigation.adapter.PagerAdapter
import com.ixranix.android.reco99fm.payment.CardExpirationDialog
import com.ixranix.android.reco99fm.payment.EnterPaymentActivity
import com.ixranix.android.reco99fm.settings.SettingsActivity
import com.ixranix.android.reco99fm.settings.profile.ToastDialog
import com.jaldeno.android.PayMe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.text.SimpleDateFormat
import java.util.Date

/** Job 26: the plans screen (update mode, the only one the app reaches): change, cancel, buy, and the plan gate. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ConversionPlansTest {
    @get:Rule
    val host = AppHost()
    private val accounts = Accounts(host)
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun close() = accounts.close()

    /**
     * A listener with a card on file and plan type 1, which page(1) finds as the first page.
     */
    private fun proUser() = accounts.appUser("pro@example.com", "Pro") {
        accounts.card(it)
        accounts.plan(it, 1)
    }

    /** The plans screen once its pages are in; the page of [type]. */
    private fun page(type: Int): ConversionPlanFragment {
        val screen = host.awaitScreen(ConversionPlansActivity::class.java)
        val pager = screen.findViewById<ViewPager>(R.id.view_pager)
        // The pages appear only once the screen has loaded plans from the server, so the adapter
        // is awaited for up to 10 s.
        host.settle(10_000) { pager.adapter != null }
        val pages = (0 until pager.adapter!!.count).map { (pager.adapter as PagerAdapter).getItem(it) as ConversionPlanFragment }
        // Requires all three types in order, so this helper suits only tests where no plan is
        // hidden; the hidden-plan test reads the pages through plan instead.
        assertEquals(listOf(1, 2, 3), pages.map { it.mPlanType })
        // Selecting the page and settling lays out its buttons before a test clicks them.
        return pages.first { it.mPlanType == type }.also { pager.currentItem = pages.indexOf(it); host.settle(300) }
    }

    private fun ConversionPlanFragment.button(id: Int) = requireView().findViewById<View>(id)

    @Test
    fun proUserMovesToTheFamilyPlan() {
        val me = proUser()
        host.launch(Intent(app, MyAccountActivity::class.java)).findViewById<View>(R.id.change_package).performClick()
        val pro = page(1)
        // On the listener's current plan, cancel shows and the buy button is invisible while still
        // taking its space.
        assertEquals(View.VISIBLE, pro.button(R.id.cancel_package).visibility)
        assertEquals(View.INVISIBLE, pro.button(R.id.btn_convinced).visibility)

        val family = page(2)
        host.screenshot("conversion_plans_family")
        family.button(R.id.btn_convinced).performClick()
        // Confirms in the actions dialog and waits for the toast; moving to the family plan then
        // opens the invite-members screen.
        accounts.shown<ActionsDialog>().click(R.id.btn_action)
        accounts.shown<ToastDialog>()
        host.awaitScreen(InviteMembersActivity::class.java)

        assertEquals(2, accounts.subscription(me))
    }

    /** A hidden plan gets no page: a family listener's plans open on the family plan, past the hidden one. */
    @Test
    fun plansOpenOnTheCurrentPlanPastAHiddenOne() {
        accounts.appUser("family@example.com", "Family") {
            accounts.card(it)
            accounts.plan(it, 2)
        }
        // The server hides its first payment plan before the screen loads, which leaves the pager
        // with only types 2 and 3.
        host.server.data().getAsJsonArray("paymentPlans")[0].asJsonObject.addProperty("isVisible", false)
        host.launch(Intent(app, MyAccountActivity::class.java)).findViewById<View>(R.id.change_package).performClick()
        val pager = host.awaitScreen(ConversionPlansActivity::class.java).findViewById<ViewPager>(R.id.view_pager)
        host.settle(10_000) { pager.adapter != null }
        assertEquals(listOf(2, 3), (0 until pager.adapter!!.count).map { plan(pager, it).mPlanType })
        assertEquals(2, plan(pager, pager.currentItem).mPlanType)
    }

    private fun plan(pager: ViewPager, page: Int) = (pager.adapter as PagerAdapter).getItem(page) as ConversionPlanFragment

    /** Cancelling closes plans, my account and settings with RESULT_OK; the main screen rebuilds its tabs from the new config. */
    @Test
    fun cancelRebuildsTheMainTabs() {
        val me = proUser()
        val main = accounts.launchMain()
        // The page count before cancelling, compared after the main screen rebuilds.
        val pages = main.findViewById<ViewPager>(R.id.pager).adapter!!.count
        main.findViewById<View>(R.id.ivbtn_gear).performClick()
        host.awaitScreen(SettingsActivity::class.java).findViewById<View>(R.id.account_text).performClick()
        host.awaitScreen(MyAccountActivity::class.java).findViewById<View>(R.id.change_package).performClick()
        val pro = page(1)
        // Tab item 4 is switched off in the server config while the plans screen is open, so the
        // rebuilt tabs must come to one fewer page.
        host.config.getAsJsonArray("tabBarItems")[4].asJsonObject.addProperty("isActive", false)

        pro.button(R.id.cancel_package).performClick()
        accounts.shown<ActionsDialog>().click(R.id.btn_action)
        accounts.shown<ToastDialog>()
        host.awaitScreen(MainActivity::class.java)

        // After cancelling, the server holds 4, the same value the free listener keeps in the
        // refusal test.
        assertEquals(4, accounts.subscription(me))
        assertEquals(pages - 1, main.findViewById<ViewPager>(R.id.pager).adapter!!.count)
    }

    /** My music's "choose pro" opens the plans; without a card on file the server refuses the plan, and the error shows. */
    @Test
    fun freeUserChoosesProAndIsRefusedWithoutACard() {
        val me = accounts.appUser("free@example.com", "Free")
        val main = accounts.launchMain()
        // For a free listener, the liked carousel's songs button first shows a dialog; closing it
        // leads on to the plans.
        main.findViewById<MusicCarousel>(R.id.liked_carousel).findViewById<View>(R.id.songs).performClick()
        accounts.shown<GeneralDialog>().click(R.id.btn_close)
        val pro = page(1)

        pro.button(R.id.btn_convinced).performClick()
        accounts.shown<ActionsDialog>().click(R.id.btn_action)
        // Only the first two texts are compared: the oops title and the status line of the
        // server's 402 reply.
        assertEquals(listOf(app.getString(R.string.oops), "HTTP 402 Payment Required"), accounts.texts(accounts.shown<GeneralDialog>()).take(2))
        assertEquals(4, accounts.subscription(me))
    }

    /**
     * A free listener whose card on file runs out renews it at the start's prompt through the payment SDK (accepting
     * here), then buys Pro from My Music's "choose pro" and is back on the main screen.
     */
    @Test
    fun freeUserRenewsTheCardAndBuysPro() {
        // The card's expiry is this month in MMyy form, so the card runs out now and the start
        // shows the expiration prompt.
        val me = accounts.appUser("free@example.com", "Free") { accounts.card(it, SimpleDateFormat("MMyy").format(Date())) }
        // Makes the payment SDK's test mode accept the card.
        PayMe.setTestAccepts(true)
        val main = accounts.launchMain()
        accounts.shown<CardExpirationDialog>().click(R.id.btn_edit_payment)
        accounts.pay(host.awaitScreen(EnterPaymentActivity::class.java))
        accounts.shown<GeneralDialog>().click(R.id.btn_close)
        host.awaitScreen(MainActivity::class.java)

        main.findViewById<MusicCarousel>(R.id.liked_carousel).findViewById<View>(R.id.songs).performClick()
        accounts.shown<GeneralDialog>().click(R.id.btn_close)
        page(1).button(R.id.btn_convinced).performClick()
        accounts.shown<ActionsDialog>().click(R.id.btn_action)
        accounts.shown<ToastDialog>()

        // The same MainActivity instance comes back, because the screens above it were closed and
        // no new main screen was started.
        assertSame(main, host.awaitScreen(MainActivity::class.java))
        assertEquals(1, accounts.subscription(me))
        // Beyond the server's record, the local user repository must also hold the private Pro
        // subscription type.
        assertEquals(User.SubscriptionType.PRIVATE_PRO.numeric, UserRepository().getSubscriptionType())
    }
}
