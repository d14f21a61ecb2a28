package com.ixranix.android.reco99fm.settings

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.ixranix.android.reco99fm.AppHost
import com.ixranix.android.reco99fm.login.model.repository.UserRepository
import com.ixranix.android.reco99fm.splash.network.login.request.LogisterRequest
import com.ixranix.android.reco99fm.splash.network.login.response.UserResponse
import com.jaldeno.android.PayMe
import io.reactivex.Observable
import io.reactivex.Single
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URL

/** Settings as MainActivity's header gear starts it (NavigationUtils.settings). */
fun AppHost.openSettings(): Activity {
    // Starts SettingsActivity directly with the same intent target, without going through
    // MainActivity.
    launch(Intent(RuntimeEnvironment.getApplication(), SettingsActivity::class.java))
    return awaitScreen(SettingsActivity::class.java)
}

fun Activity.click(id: Int) = findViewById<View>(id).performClick()

fun Activity.shown(vararg ids: Int) = ids.map { findViewById<View>(it).visibility == View.VISIBLE }

/** Users made through the server's routes, as the app's sign-in and plan screens make them. */
object Accounts {
    /**
     * A getter, so each use gets a new UserRepository.
     */
    private val repository get() = UserRepository()

    /**
     * Drains the main looper and sleeps 10 ms per round so background work can post back; throws
     * "timed out" after 15 s.
     */
    fun idle(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    fun <T> await(task: Task<T>): T {
        idle { task.isComplete }
        // result is read only once the task is complete; a failed task's getResult throws, so the
        // failure shows up here.
        return task.result!!
    }

    fun <T : Any> await(single: Single<T>): T = await(single.toObservable())

    fun <T : Any> await(observable: Observable<T>): T {
        var result: T? = null
        var error: Throwable? = null
        // firstOrError turns an observable that ends without items into an error, which is
        // rethrown below.
        observable.firstOrError().subscribe({ result = it }, { error = it })
        idle { result != null || error != null }
        error?.let { throw it }
        return result!!
    }

    /** The stub server's record at path (e.g. /stub/contact-us). */
    fun server(path: String): JsonObject =
        JsonParser.parseString(URL(System.getProperty("reco99fm.server") + path).readText()).asJsonObject

    fun deviceTokens(uid: String) = server("/stub/device-tokens?uid=$uid").getAsJsonArray("items").map { it.asString }

    fun deviceToken() = await(FirebaseInstanceId.getInstance().instanceId).token

    /**
     * Saved locally so that getCurrentUser returns this user.
     */
    private fun store(user: UserResponse) = user.also { repository.addOrUpdate(it) }

    /** Signs in (anonymously when email is null, else with Google) and registers with logister/, as the app's user. */
    fun signUp(email: String?): UserResponse {
        val auth = FirebaseAuth.getInstance()
        // For Google, the email goes in the sign-in intent and the returned id token becomes the
        // Firebase credential.
        await(if (email == null) auth.signInAnonymously() else auth.signInWithCredential(GoogleAuthProvider.getCredential(
            await(GoogleSignIn.getSignedInAccountFromIntent(Intent().putExtra(GoogleSignIn.EXTRA_EMAIL, email))).idToken, null)))
        return store(await(repository.logister(LogisterRequest(email, null, null), deviceToken())))
    }

    /** The admin of a family plan (plan 2 bought with a card), who invites [invite]. */
    fun familyAdmin(invite: String? = null): UserResponse {
        signUp("admin@example.com")
        // Makes the card payment below be accepted.
        PayMe.setTestAccepts(true)
        await(repository.payment("Admin", "000000018", "4580458045804580", "123", "12/30"))
        // Plan 2 is the family plan; a member can only be invited after it is bought.
        await(repository.updateSubsription(2))
        invite?.let { await(repository.inviteMember(it)) }
        // Fetched again after payment and invite, so the stored user carries the plan.
        return store(await(repository.getUser(deviceToken())))
    }

    /** A family plan member who is not its admin: invited by the admin, accepts. */
    fun familyMember(email: String = "member@example.com"): UserResponse {
        familyAdmin(invite = email)
        // Signing up as the member replaces the admin's session, so getUser below returns the
        // member; !! fails if no invitation is pending.
        await(repository.acceptInvitation(signUp(email).pendingInvitation!!.id))
        return store(await(repository.getUser(deviceToken())))
    }
}
