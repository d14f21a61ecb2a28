package com.ixranix.android.reco99fm.start

import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.util.Base64
import android.view.View
import android.widget.EditText
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.gson.JsonParser
import com.ixranix.android.reco99fm.AppHost
import com.ixranix.android.reco99fm.OnBoarding.model.OnBoardingViewState
import com.ixranix.android.reco99fm.OnBoarding.model.repository.OnBoardingRepository
import com.ixranix.android.reco99fm.OnBoarding.view.activity.OnBoardingActivity
import com.ixranix.android.reco99fm.OnBoarding.view.dialog.OnBoardingDialog
import com.ixranix.android.reco99fm.OnBoarding.viewmodel.OnBoardingViewModel
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.call
import com.ixranix.android.reco99fm.forceUpdate.ForceUpdateActivity
import com.ixranix.android.reco99fm.general.OfflineActivity
import com.ixranix.android.reco99fm.general.utils.EcoPreferences
import com.ixranix.android.reco99fm.intro.IntroActivity
import com.ixranix.android.reco99fm.login.model.realmObject.User
import com.ixranix.android.reco99fm.login.model.repository.UserRepository
import com.ixranix.android.reco99fm.main.view.activity.MainActivity
import com.ixranix.android.reco99fm.settings.ApproveMailingActivity
import com.ixranix.android.reco99fm.splash.model.repository.LoginRepository
import com.ixranix.android.reco99fm.splash.network.login.request.LogisterRequest
import com.ixranix.android.reco99fm.splash.view.RegionNotAllowedActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo
import com.ixranix.android.reco99fm.liveradio.AudioServiceBinding

/** Jobs 1-4 from the launcher: first start, anonymous registration, intro, onboarding; the start's gates. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStartTest {
    @get:Rule
    val host = AppHost()
    /** Android creates a service bound with BIND_AUTO_CREATE; Robolectric hands out the binder it is given. */
    @get:Rule
    val audio = AudioServiceBinding()

    /** A Google user signed in and registered with the server, as the login screen leaves one. */
    private fun signedIn(email: String) {
        // The ID token is three dot-separated segments with an empty signature. The payload goes
        // out as unpadded, single-line URL-safe Base64, the form a token segment takes, and it
        // carries only the email claim.
        val claims = Base64.encodeToString("""{"email":"$email"}""".toByteArray(),
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        // Sign-in and logister both finish asynchronously, so this flag is the only way the helper
        // learns the chain has completed.
        val registered = MutableLiveData<Boolean>()
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("e30.$claims.", null))
            .addOnSuccessListener {
                // The error argument is ignored. A failed logister never sets the flag, so the
                // await below does not see true.
                UserRepository().logister(LogisterRequest(email, null, null), "device").subscribe { user, _ ->
                    UserRepository().addOrUpdate(user)
                    registered.value = true
                }
            }
        // Blocks until the user is stored locally, so the launch that follows finds a registered
        // user.
        host.await(registered) { it == true }
    }

    private fun network(up: Boolean) {
        val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // No active network info is how this test shows the device as offline. Online is a
        // connected Wi-Fi network.
        shadowOf(manager).setActiveNetworkInfo(if (!up) null else ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        // The callbacks are copied first, so a screen that registers or unregisters while handling
        // the change does not alter the collection being walked.
        shadowOf(manager).networkCallbacks.toList().forEach {
            if (up) it.onAvailable(ShadowNetwork.newInstance(1)) else it.onLost(ShadowNetwork.newInstance(1))
        }
    }

    /** The final onboarding page: nickname typed, gender chosen by its row (none: 0), then proceed. */
    private fun answer(page: View, nickname: String, gender: Int) {
        page.findViewById<EditText>(R.id.name_input).setText(nickname)
        // Gender 0 maps to 0, which clicks nothing. 1 to 3 pick the boy, girl and undefined rows.
        // Any other index throws.
        listOf(0, R.id.boy_container, R.id.girl_container, R.id.undefined_container)[gender]
            .takeIf { it != 0 }?.let { page.findViewById<View>(it).performClick() }
        page.findViewById<View>(R.id.proceed).performClick()
    }

    private fun onBoardingState(activity: FragmentActivity) =
        ViewModelProviders.of(activity).get(OnBoardingViewModel::class.java).pagingLiveData.value

    /** Jobs 1-2: a first start signs up anonymously (Firebase, then logister), runs the init calls, opens the intro. */
    @Test
    fun firstStartRegistersAnonymouslyAndOpensTheIntro() {
        // No user is signed in here, so the launch itself must create the anonymous one.
        host.launch()

        host.awaitScreen(IntroActivity::class.java)
        assertTrue(FirebaseAuth.getInstance().currentUser!!.isAnonymous)
        assertEquals(User.SubscriptionType.ANONYMOUS.numeric, UserRepository().getCurrentUser()!!.userType)
        assertTrue(EcoPreferences.getInstance().instanceId.isNotEmpty())
        // the server took the user from the signed-in user's ID token that the app sent (Authorization: Bearer)
        val tokens = host.call("GET", "/stub/device-tokens?uid=" + FirebaseAuth.getInstance().currentUser!!.uid).second
        // single() fails on zero or several tokens, so exactly one device token was registered,
        // and it is this install's.
        assertEquals(EcoPreferences.getInstance().instanceId,
            JsonParser.parseString(tokens).asJsonObject.getAsJsonArray("items").single().asString)
        assertTrue(OnBoardingRepository().localOnBoarding!!.questions!!.isNotEmpty())
        assertTrue(LoginRepository().getMenuAndTabBars().getTabBarItems().isNotEmpty())
    }

    /**
     * Job 3: the five intro pages, then main; the next start takes the anonymous user straight to main. An intro
     * turned while it opens is made again without failing.
     */
    @Test
    fun introPagesLeadToMain() {
        val intro = host.launch().let { host.awaitScreen(IntroActivity::class.java) }
        // A second intro is built and recreated, as a rotation would, while the first one stays
        // up. It is destroyed afterwards so it does not linger.
        val turned = Robolectric.buildActivity(IntroActivity::class.java).setup().recreate()
        host.settle(700)
        turned.pause().stop().destroy()
        val pager = intro.findViewById<ViewPager>(R.id.pager)
        assertEquals(5, pager.adapter!!.count)
        // Index 4 is the last of the five pages. Passing false skips the scroll animation.
        pager.setCurrentItem(4, false)
        host.settle(600)
        assertTrue(host.describe(), host.describe().contains(intro.getString(R.string.fifth_intro_title)))
        host.screenshot("intro")

        intro.findViewById<View>(R.id.register).performClick()
        val main = host.awaitScreen(MainActivity::class.java)
        assertTrue(EcoPreferences.getInstance().hasSeenIntro())
        host.screenshot("main")

        host.launch()
        // The second launch builds a new main screen instead of reusing the old one, and skips the
        // intro.
        assertTrue(host.awaitScreen(MainActivity::class.java) !== main)
    }

    /**
     * Job 4 (activity): a signed-in user who has seen the intro but not finished onboarding gets the questionnaire;
     * proceeding without a gender shakes the row and sends nothing; nickname and gender go out with
     * `PUT onBoarding/user`, then the approvals, where the next start also leads while they are unseen.
     */
    @Test
    fun onBoardingActivitySendsNicknameAndGender() {
        signedIn("dana@example.com")
        EcoPreferences.getInstance().setSeenIntro(true)
        val onBoarding = host.launch().let { host.awaitScreen(OnBoardingActivity::class.java) }
        host.screenshot("onboarding")

        // Gender 0 leaves every gender row untouched, so proceeding must refuse: the row shakes
        // and the state stays at paging.
        answer(onBoarding.window.decorView, "Dana", 0)
        assertNotNull(onBoarding.findViewById<View>(R.id.gender_container).animation)
        host.settle(500)
        assertTrue(onBoardingState(onBoarding) is OnBoardingViewState.PagingAction)

        // With the "girl" row (2) chosen, the answers go out and the approvals open.
        answer(onBoarding.window.decorView, "Dana", 2)
        val approvals = host.awaitScreen(ApproveMailingActivity::class.java)
        // the approvals start a fresh task: the questionnaire is not left below them
        assertTrue(onBoarding.isDestroyed)
        val user = UserRepository().getCurrentUser()!!
        assertEquals("Dana" to 2, user.nickname to user.gender)
        assertTrue(user.isFinishedOnBoarding)

        host.launch()
        assertTrue(host.awaitScreen(ApproveMailingActivity::class.java) !== approvals)
    }

    /** Job 4 (dialog): a signed-in user new to the app goes intro -> main, where the dialog asks and sends the same. */
    @Test
    fun onBoardingDialogOnMainSendsNicknameAndGender() {
        signedIn("noa@example.com")
        host.launch().let { host.awaitScreen(IntroActivity::class.java) }.findViewById<View>(R.id.register).performClick()
        val main = host.awaitScreen(MainActivity::class.java)
        // The dialog is looked up by its fragment tag "show". Settling waits up to 3000 ms for it
        // to appear.
        host.settle(3000) { main.supportFragmentManager.findFragmentByTag("show") is OnBoardingDialog }
        val dialog = main.supportFragmentManager.findFragmentByTag("show") as OnBoardingDialog

        answer(dialog.requireDialog().window!!.decorView, "Noa", 3)
        host.settle(5000) { !dialog.isAdded }
        assertFalse(dialog.isAdded)
        assertTrue(UserRepository().getCurrentUser()!!.isFinishedOnBoarding)
        assertEquals(3, UserRepository().getCurrentUser()!!.gender)
    }

    /** The gates: a too-old client must update before signing up; a region without content stops after sign-up. */
    @Test
    fun versionAndRegionGatesStopTheStart() {
        // A minimum of 149 is above what this client passes, and 148 lets it through, so the two
        // values bracket the client's version.
        host.config.getAsJsonObject("versions").addProperty("minAndroidVersion", 149)
        host.launch()
        host.awaitScreen(ForceUpdateActivity::class.java)
        host.screenshot("force_update")
        // The update gate comes before sign-up, so no user is stored.
        assertFalse(UserRepository().isUserExist())

        host.config.getAsJsonObject("versions").addProperty("minAndroidVersion", 148)
        // The version now passes and only the region gate remains. That gate comes after sign-up.
        host.config.addProperty("allowContent", false)
        host.launch()
        host.awaitScreen(RegionNotAllowedActivity::class.java)
        host.screenshot("region")
    }

    /** Losing the network opens the offline screen, from the splash and from main; back online, the app starts again. */
    @Test
    fun losingTheNetworkOpensTheOfflineScreen() {
        network(false)
        host.launch()
        host.awaitScreen(OfflineActivity::class.java)
        host.screenshot("offline")

        // With the intro marked as seen, coming back online leads to main rather than the intro.
        EcoPreferences.getInstance().setSeenIntro(true)
        network(true)
        host.awaitScreen(MainActivity::class.java)
        network(false)
        host.awaitScreen(OfflineActivity::class.java)
        // the main screen that went offline listens no more, only the offline screen does
        val callbacks = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)).networkCallbacks
        // This is a live view of the registered callbacks. Settling waits until the old main
        // screen's callback is gone.
        host.settle(3000) { callbacks.size == 1 }
        assertEquals(1, callbacks.size)
    }
}
