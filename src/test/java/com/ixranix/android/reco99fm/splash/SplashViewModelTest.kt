/*
 * Checks how SplashViewModel orders its start-up gates, and how UserRepository behaves before
 * anyone has signed up, against the StubServerRule's server. Helpers sign up anonymously, then
 * wait on the view model's liveData until it holds a final state. A test then changes the stub's
 * config and runs init again.
 */
package com.ixranix.android.reco99fm.splash

import com.ixranix.android.reco99fm.StubServerRule
import com.ixranix.android.reco99fm.login.model.repository.UserRepository
import com.ixranix.android.reco99fm.splash.viewModel.SplashViewModel
import com.ixranix.android.reco99fm.splash.viewModel.viewState.SplashViewState
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

/** The order of the start-up gates, as the splash screen runs them against the server. */
@RunWith(RobolectricTestRunner::class)
class SplashViewModelTest {

    /**
     * The stub server and its mutable JSON config, which the tests edit before calling init.
     */
    @get:Rule
    val stub = StubServerRule()

    /**
     * Null, Loading and EmailSuccess are skipped as passing states; the wait returns the first
     * other value, such as InitSuccess or RegionNotAllowed.
     */
    private fun SplashViewModel.settled(): SplashViewState? = stub.await(liveData) {
        it != null && it != SplashViewState.Loading && it != SplashViewState.EmailSuccess
    }

    /**
     * Any later init runs on a view model whose anonymous sign-up has already reached InitSuccess.
     */
    private fun signedUp(): SplashViewModel = SplashViewModel().apply {
        signUpAnonymously()
        assertTrue(settled() is SplashViewState.InitSuccess)
    }

    /** A blocked region outranks the version check. */
    @Test
    fun regionBlockComesBeforeTheVersionGate() {
        val viewModel = signedUp()
        // AppStartTest shows that 149 triggers the forced update while 148 passes, so both gates
        // would apply here.
        stub.config.getAsJsonObject("versions").addProperty("minAndroidVersion", 149)
        stub.config.addProperty("allowContent", false)

        // Clearing the value keeps settled() from returning the InitSuccess left over from the
        // sign-up.
        viewModel.liveData.value = null
        viewModel.init()
        // assertSame works because RegionNotAllowed is a single shared instance.
        assertSame(SplashViewState.RegionNotAllowed, viewModel.settled())
    }

    /** Before the first start's sign-up, the stored user reads as absent, and requests fail instead of waiting. */
    @Test
    fun nobodySignedInOrStored() {
        val users = UserRepository()
        assertNull(users.getCurrentUser())
        assertNull(users.isFinishedOnBoarding())
        assertNull(users.getCurrentUserUnManaged())
        assertFalse(users.hasSeenApproval())
        // awaitDone bounds each request at five seconds, so a request that waits instead of
        // failing ends the test with no error to assert.
        users.paymentPlans().test().awaitDone(5, TimeUnit.SECONDS).assertError(IllegalStateException::class.java)
        users.logoutOnline("token").test().awaitDone(5, TimeUnit.SECONDS).assertError(IllegalStateException::class.java)
        users.createIdTokenObservable().test().awaitDone(5, TimeUnit.SECONDS).assertError(IllegalStateException::class.java)
    }
}
