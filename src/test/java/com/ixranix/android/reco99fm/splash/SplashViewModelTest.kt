package com.ixranix.android.reco99fm.splash

import com.ixranix.android.reco99fm.StubServerRule
import com.ixranix.android.reco99fm.splash.viewModel.SplashViewModel
import com.ixranix.android.reco99fm.splash.viewModel.viewState.SplashViewState
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The order of the start-up gates, as the splash screen runs them against the server. */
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

    /** A blocked region outranks the version check. */
    @Test
    fun regionBlockComesBeforeTheVersionGate() {
        val viewModel = signedUp()
        stub.config.getAsJsonObject("versions").addProperty("minAndroidVersion", 149)
        stub.config.addProperty("allowContent", false)

        viewModel.liveData.value = null
        viewModel.init()
        assertSame(SplashViewState.RegionNotAllowed, viewModel.settled())
    }
}
