package com.ixranix.android.reco99fm

import android.app.Activity
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.braintreepayments.cardform.view.IsraeliIdCardForm
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.ixranix.android.reco99fm.general.utils.EcoPreferences
import com.ixranix.android.reco99fm.liveradio.AudioService
import com.ixranix.android.reco99fm.main.view.activity.MainActivity
import com.ixranix.android.reco99fm.login.model.repository.UserRepository
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.robolectric.Shadows.shadowOf
import com.ixranix.android.reco99fm.liveradio.AudioServiceHost

/**
 * Users of the account tests on the stub server. The app's own user signs in through the Firebase Auth stand-in
 * (Google) and is stored as the splash stores it; other people call the server with ID tokens of their own.
 */
class Accounts(val host: AppHost) {
    class Person(val uid: String, val email: String)

    /**
     * One client for all calls; each response is closed once read.
     */
    private val http = OkHttpClient()
    private var audio: AudioServiceHost? = null

    /** The app from its launcher to the main screen, its AudioService bound as Android would; [close] ends it. */
    fun launchMain(): MainActivity {
        // Made before launch(), so it is in place when the first screen binds.
        audio = AudioServiceHost()
        host.launch()
        return host.awaitScreen(MainActivity::class.java)
    }

    fun close() {
        // Does nothing when launchMain was not called.
        audio?.destroy()
    }

    /** Someone outside the app, signed up (free) with a name. */
    fun person(email: String, name: String = email.substringBefore('@')) =
        Person("uid-$email", email).also { ready(it, name) }

    /** The app's user, signed in with Google, onboarded, approvals and intro seen, stored as the splash stores it after [setUp]. */
    fun appUser(email: String, name: String, setUp: (Person) -> Unit = {}): Person {
        var done = false
        // The credential's token is built here, unsigned, with only the email in its payload.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("e30.${b64("""{"email":"$email"}""")}.", null))
            .addOnCompleteListener { done = true }
        // The sign-in completes through the main looper, which idleUntil runs.
        idleUntil { done }
        // Firebase's uid, so the server calls below act on the same user as the app.
        val me = Person(FirebaseAuth.getInstance().currentUser!!.uid, email)
        ready(me, name)
        // Runs after the user is signed up and onboarded on the server, so it may call card or
        // plan for them.
        setUp(me)
        EcoPreferences.getInstance().setSeenIntro(true)
        val repository = UserRepository()
        done = false
        // idleUntil runs the main looper until the user is stored.
        repository.getUser("").subscribe { user -> repository.addOrUpdate(user); done = true }
        idleUntil { done }
        return me
    }

    private fun ready(p: Person, name: String) {
        call(p, "POST", "logister")
        // name and email go into the JSON unescaped, so a quote or backslash in either breaks the
        // body.
        call(p, "PUT", "onBoarding/user", """{"questions":[],"nickname":"$name","gender":3}""")
        call(p, "PUT", "user/approvals", """{"pushActive":false,"emailActive":false,"deviceToken":"d"}""")
    }

    /** A card on file (as the server keeps it after `PUT user/payment`), expiring [expiry] (MMYY). */
    fun card(p: Person, expiry: String = "1239") =
        call(p, "PUT", "user/payment", """{"paymentToken":"BUYERt","cardMask":"411111******1111","cardExpiryDate":"$expiry"}""")

    fun plan(p: Person, type: Int) = call(p, "PUT", "user/subscription/$type")

    fun invite(admin: Person, email: String) = call(admin, "PUT", "user/subscription/family-pro/member", """{"email":"$email"}""")

    fun join(member: Person) {
        // Throws a NullPointerException when the member has no pending invitation, i.e. when
        // invite was not called for their email.
        val id = user(member).getAsJsonObject("pendingInvitation").get("id").asString
        call(member, "PUT", "user/subscription/family-pro/member/verify/$id")
    }

    /** The card typed into the payment screen and sent. */
    fun pay(screen: Activity, shot: String? = null) {
        val form = screen.findViewById<IsraeliIdCardForm>(R.id.card_form)
        form.cardEditText.setText("5555555555554444")
        form.expirationDateEditText.setText("1230")
        form.cvvEditText.setText("123")
        form.cardholderNameEditText.setText("Pro User")
        fun View.id(): IsraeliIdCardForm.IsraeliIdEditText? =
            this as? IsraeliIdCardForm.IsraeliIdEditText ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).id() } }
        // Throws when the form has no ID field.
        form.id()!!.setText("000000018")
        host.settle(300)
        shot?.let { host.screenshot(it) }
        screen.findViewById<View>(R.id.secured_payment_button).performClick()
    }

    fun user(p: Person) = call(p, "GET", "user")

    fun subscription(p: Person) = user(p).getAsJsonObject("paymentData").get("subscription").asInt

    fun call(p: Person, method: String, path: String, body: String? = "{}"): JsonObject {
        // An unsigned token, alg none. iat is the current time in seconds.
        val token = b64("""{"alg":"none","typ":"JWT"}""") + "." +
            b64("""{"user_id":"${p.uid}","email":"${p.email}","sign_in_provider":"google.com","iat":${System.currentTimeMillis() / 1000}}""") + "."
        val request = Request.Builder().url("${host.server.origin()}/api/v1/$path")
            .header("eco99fm-App-Auth", "test").header("Authorization", "Bearer $token")
            .method(method, if (method == "GET") null else RequestBody.create(MediaType.get("application/json"), body!!))
            .build()
        http.newCall(request).execute().use {
            val text = it.body()!!.string()
            // Any non-2xx status fails the test, with the method, path, code and body in the
            // message.
            check(it.isSuccessful) { "$method $path: ${it.code()} $text" }
            // The response must be a JSON object; an array or an empty body throws.
            return JsonParser.parseString(text).asJsonObject
        }
    }

    /**
     * URL-safe, unpadded and on one line, the form JWT segments use.
     */
    private fun b64(json: String) = Base64.encodeToString(json.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    private fun idleUntil(done: () -> Boolean) {
        // Ten seconds at most.
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            // Robolectric runs the main looper only when idled, so callbacks posted to it wait for
            // this.
            shadowOf(Looper.getMainLooper()).idle()
            // Gives background threads time between idles.
            Thread.sleep(10)
        }
    }

    /** Waits for a shown [T] (a dialog, say) on the current screen. */
    inline fun <reified T : Fragment> shown(millis: Long = 10_000): T {
        host.settle(millis) { find(T::class.java, it) != null }
        // Looked up again after settling, so a timeout fails with a description of the screen.
        return find(T::class.java, host.current) ?: error("no ${T::class.java.simpleName} on ${host.describe()}")
    }

    /**
     * Only for a shown dialog, whose dialog and window are then non-null.
     */
    fun texts(dialog: DialogFragment) = host.texts(dialog.dialog!!.window!!.decorView)

    companion object {
        /** A shown fragment of [type] in the activity, dialogs and their children included. */
        fun <T : Fragment> find(type: Class<T>, activity: Activity): T? {
            fun find(fm: FragmentManager): T? = fm.fragments.firstNotNullOfOrNull {
                // Depth first. A fragment that doesn't match, or isn't added, or is being removed,
                // is skipped, but its children are still searched.
                if (type.isInstance(it) && it.isAdded && !it.isRemoving) type.cast(it) else find(it.childFragmentManager)
            }
            return find((activity as FragmentActivity).supportFragmentManager)
        }
    }
}

/** Clicks the view [id] of a shown dialog. */
fun DialogFragment.click(id: Int) = requireView().findViewById<View>(id).performClick()
