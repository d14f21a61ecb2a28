package com.ixranix.android.reco99fm.splash

import com.google.firebase.auth.FirebaseAuth
import com.ixranix.android.reco99fm.StubServerRule
import com.ixranix.android.reco99fm.login.model.realmObject.User
import com.ixranix.android.reco99fm.splash.viewModel.SplashViewModel
import com.ixranix.android.reco99fm.splash.viewModel.viewState.SplashViewState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start-up gates and the first registration, as the splash screen runs them against the server. */
@RunWith(RobolectricTestRunner::class)
class SplashViewModelTest {

    @get:Rule
    val stub = StubServerRule()

    private fun SplashViewModel.settled(): SplashViewState? = stub.await(liveData) {
        it != null && it != SplashViewState.Loading && it != SplashViewState.EmailSuccess
    }

    private fun signedUp(): SplashViewModel = SplashViewModel().apply {
        signUpAnonymously()
        assertTrue(settled() is SplashViewState.InitSuccess)
    }

    /** A client older than the server's minimum (build 148 against 149) is sent to update and never signs up. */
    @Test
    fun tooOldClientIsStoppedBeforeSigningUp() {
        stub.config.getAsJsonObject("versions").addProperty("minAndroidVersion", 149)
        val viewModel = SplashViewModel()

        viewModel.signUpAnonymously()

        assertSame(SplashViewState.ForceUpdate, viewModel.settled())
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertFalse(viewModel.IsUserExist())
    }

    /** A first start signs up anonymously and keeps the user the server registered; init then lets an anonymous user in. */
    @Test
    fun anonymousSignUpKeepsTheRegisteredUser() {
        val viewModel = SplashViewModel()

        viewModel.signUpAnonymously()

        val state = viewModel.settled() as SplashViewState.InitSuccess
        assertTrue(state.isAnonymous)
        assertTrue(FirebaseAuth.getInstance().currentUser!!.isAnonymous)
        assertEquals(User.SubscriptionType.ANONYMOUS.numeric, viewModel.userRepository.getSubscriptionType())
        assertEquals(1, viewModel.userRepository.getUserResults().size)
    }

    /** A blocked region outranks the version check; with content allowed, a too-old client must update. */
    @Test
    fun regionBlockComesBeforeTheVersionGate() {
        val viewModel = signedUp()
        stub.config.getAsJsonObject("versions").addProperty("minAndroidVersion", 149)
        stub.config.addProperty("allowContent", false)

        viewModel.liveData.value = null
        viewModel.init()
        assertSame(SplashViewState.RegionNotAllowed, viewModel.settled())

        stub.config.addProperty("allowContent", true)
        viewModel.liveData.value = null
        viewModel.init()
        assertSame(SplashViewState.ForceUpdate, viewModel.settled())
    }
}
