/*
 * Checks the account screen for each family-plan role, and the invitation a user meets when the
 * app starts, against server data built through the Accounts helper. Each test first sets up
 * people, cards, plans and invitations through accounts. The block given to appUser receives that
 * user, so their setup can refer to them. Outcomes are checked both on screen and in the server's
 * user record, through accounts.user and accounts.subscription. The accounts helper is closed
 * after every test.
 */
package com.ixranix.android.reco99fm.myAccount

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.ixranix.android.reco99fm.Accounts
import com.ixranix.android.reco99fm.AppHost
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.click
import com.ixranix.android.reco99fm.general.ActionsDialog
import com.ixranix.android.reco99fm.general.GeneralDialog
import com.ixranix.android.reco99fm.general.utils.EcoPreferences
import com.ixranix.android.reco99fm.login.model.repository.UserRepository
import com.ixranix.android.reco99fm.payment.CardExpirationDialog
import com.ixranix.android.reco99fm.settings.profile.ToastDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.After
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

/** Job 25: my account by plan, the family plan's admin and members, invitations at start. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class FamilyPlanTest {
    @get:Rule
    val host = AppHost()
    /**
     * Built on the host rule's instance, and it serves every seeding and lookup in these tests.
     */
    private val accounts = Accounts(host)
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Runs after every test, whatever its outcome.
     */
    @After
    fun close() = accounts.close()

    private fun myAccount() = host.launch(Intent(app, MyAccountActivity::class.java))

    /**
     * Makes an admin with a card and plan 2, then invites each given address. It returns the admin
     * so tests can read their members later.
     */
    private fun admin(vararg invited: String) = accounts.person("admin@example.com", "Admin").also { admin ->
        accounts.card(admin)
        accounts.plan(admin, 2)
        invited.forEach { accounts.invite(admin, it) }
    }

    /**
     * Reads the member emails straight from the admin's server record, under
     * paymentData.settings.members, so checks do not rely on the screen alone.
     */
    private fun members(admin: Accounts.Person) = accounts.user(admin).getAsJsonObject("paymentData")
        .getAsJsonObject("settings").getAsJsonArray("members").map { it.asJsonObject.get("email").asString }

    @Test
    fun adminSeesTheMembersAndRemovesOne() {
        // The member is made before the signed-in user, so the setup block can invite their
        // address and then have them join.
        val dana = accounts.person("dana@example.com", "Dana")
        val me = accounts.appUser("boss@example.com", "Boss") {
            accounts.card(it)
            accounts.plan(it, 2)
            accounts.invite(it, dana.email)
            accounts.join(dana)
            accounts.invite(it, "later@example.com")
        }
        val screen = myAccount()
        val list = screen.findViewById<View>(R.id.list)
        // The joined member shows both name and email. The invitation that is still open shows
        // only its address.
        assertEquals(listOf("Dana", "dana@example.com", "later@example.com"), host.texts(list))
        host.screenshot("my_account_family_admin")

        // findViewById returns the first remove button in the list, which belongs to the joined
        // member.
        list.findViewById<View>(R.id.remove_member)!!.performClick()
        accounts.shown<ActionsDialog>().click(R.id.btn_action)
        accounts.shown<ToastDialog>()

        // The list and the server record both keep only the open invitation.
        assertEquals(listOf("later@example.com"), host.texts(list))
        assertEquals(listOf("later@example.com"), members(me))
        // turned after the removal, the screen is made again and lists who is left
        screen.recreate()
        host.settle(1000)
        // recreate replaces the activity, so the list is looked up again on host.current.
        assertEquals(listOf("later@example.com"), host.texts(host.current.findViewById(R.id.list)))
        // The removed member's subscription is now 4, the same value a member has after leaving
        // and a user has after declining.
        assertEquals(4, accounts.subscription(dana))
    }

    @Test
    fun adminInvitesOnlyAValidEmail() {
        val me = accounts.appUser("boss@example.com", "Boss") {
            accounts.card(it)
            accounts.plan(it, 2)
            accounts.invite(it, "later@example.com")
        }
        myAccount().findViewById<View>(R.id.add_new_friend_container).performClick()
        val screen = host.awaitScreen(InviteMembersActivity::class.java)
        assertEquals(app.getString(R.string.invite_friends_family, "4"),
            screen.findViewById<TextView>(R.id.invite_friends_family).text.toString())
        val input = screen.findViewById<EditText>(R.id.enter_email_input)

        // An address with no top-level part is refused: the invalid_email text appears and nothing
        // is sent.
        input.setText("dana@example")
        screen.findViewById<View>(R.id.lets_invite).performClick()
        host.settle(300)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.invalid_email).visibility)
        host.screenshot("invite_members_invalid_email")

        input.setText("dana@example.com")
        screen.findViewById<View>(R.id.lets_invite).performClick()
        assertEquals(app.getString(R.string.invitation_sent), accounts.texts(accounts.shown<GeneralDialog>()).first())
        // After a sent invitation the input is cleared, and the new address is added after the one
        // already invited.
        assertEquals("", input.text.toString())
        assertEquals(listOf("later@example.com", "dana@example.com"), members(me))
    }

    /** A member's change-plan button leaves the family (one dialog, no plans screen); the account screen closes OK. */
    @Test
    fun memberLeavesTheFamily() {
        // The admin invites this user's address, and the user joins inside their setup block, so
        // they open the account screen as a member.
        admin("dana@example.com")
        val me = accounts.appUser("dana@example.com", "Dana") { accounts.join(it) }
        val screen = myAccount()
        val button = screen.findViewById<TextView>(R.id.change_package)
        assertEquals(app.getString(R.string.leave_package), button.text.toString())
        assertEquals(View.GONE, screen.findViewById<View>(R.id.add_new_friend_container).visibility)
        host.screenshot("my_account_family_member")

        button.performClick()
        accounts.shown<ActionsDialog>().click(R.id.btn_action)
        // Right after the confirm tap the same screen is still current. It finishes only after the
        // toast, within the 8-second wait below.
        assertSame(screen, host.current)
        accounts.shown<ToastDialog>()
        host.settle(8000) { screen.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals(4, accounts.subscription(me))
    }

    @Test
    fun freeUserAcceptsAnInvitationAtStart() {
        admin("dana@example.com")
        val me = accounts.appUser("dana@example.com", "Dana")
        val main = accounts.launchMain()
        // The pager's adapter is kept so it can be compared after the plan changes.
        val pages = main.findViewById<ViewPager>(R.id.pager).adapter
        val dialog = accounts.shown<AcceptInvitationDialog>()
        // The dialog's first text is formatted with the admin's name.
        assertEquals(app.getString(R.string.so_fun, "Admin"), accounts.texts(dialog).first())
        host.screenshot("accept_invitation", root = dialog.dialog!!.window!!.decorView)

        dialog.click(R.id.btn_sounds_good)
        accounts.shown<ToastDialog>()
        // The wait ends once no AcceptInvitationDialog can be found.
        host.settle(8000) { Accounts.find(AcceptInvitationDialog::class.java, it) == null }

        // Both the server record and the local repository now hold plan 2, the admin's plan. A new
        // pager adapter shows the main screen rebuilt its tabs.
        assertEquals(2, accounts.subscription(me))
        assertEquals(2, UserRepository().getSubscriptionType())
        assertEquals("", EcoPreferences.getInstance().invitationId)
        assertNotSame(pages, main.findViewById<ViewPager>(R.id.pager).adapter)
    }

    /** Declining drops the invitation, and the start chain goes on (here to the card-expiry prompt). */
    @Test
    fun freeUserDeclinesAnInvitationAndTheStartGoesOn() {
        admin("dana@example.com")
        // The card's expiry is the current month and year in MMyy form. That is what makes the
        // card-expiry prompt follow the declined invitation.
        val me = accounts.appUser("dana@example.com", "Dana") { accounts.card(it, SimpleDateFormat("MMyy").format(Date())) }
        accounts.launchMain()

        accounts.shown<AcceptInvitationDialog>().click(R.id.no_thanks)
        accounts.shown<CardExpirationDialog>()

        // Declining removes the pending invitation from the server record and clears the
        // invitation id kept on the device.
        assertFalse(accounts.user(me).has("pendingInvitation"))
        assertEquals(4, accounts.subscription(me))
        assertEquals("", EcoPreferences.getInstance().invitationId)
    }

    @Test
    fun paidUsersInvitationIsDeclinedAtStart() {
        // This user already pays for plan 1, so their invitation is declined at start with a
        // notice instead of the accept dialog.
        val admin = admin("dana@example.com")
        val me = accounts.appUser("dana@example.com", "Dana") {
            accounts.card(it)
            accounts.plan(it, 1)
        }
        accounts.launchMain()

        val notice = accounts.shown<GeneralDialog>()
        assertEquals(app.getString(R.string.already_in_package), accounts.texts(notice).first())
        notice.click(R.id.btn_close)
        host.settle(1000)

        // After the notice closes, the admin has no members and the user keeps plan 1.
        assertEquals(emptyList<String>(), members(admin))
        assertEquals(1, accounts.subscription(me))
        assertEquals("", EcoPreferences.getInstance().invitationId)
    }
}
