/*
 * Signs the listener up anonymously against the stub server through the splash view model, then
 * drives the onboarding view model through its two question pages and its request. The test checks
 * which answer ids each question sent, the user the server returned, that selections are cleared
 * afterwards, and that sending a second time does not add any question twice.
 */
package com.ixranix.android.reco99fm.OnBoarding

import com.ixranix.android.reco99fm.OnBoarding.model.OnBoardingViewState
import com.ixranix.android.reco99fm.OnBoarding.viewmodel.OnBoardingViewModel
import com.ixranix.android.reco99fm.StubServerRule
import com.ixranix.android.reco99fm.splash.viewModel.SplashViewModel
import com.ixranix.android.reco99fm.splash.viewModel.viewState.SplashViewState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OnBoardingViewModelTest {

    @get:Rule
    val stub = StubServerRule()

    /**
     * The questionnaire the splash stored is answered page by page; the request sends only the chosen answers of
     * each question, the server's user comes back finished and saved, and the choices are cleared after.
     */
    @Test
    fun requestCarriesTheChosenAnswers() {
        val splash = SplashViewModel()
        splash.signUpAnonymously()
        // The onboarding view model reads the questionnaire the splash stored, so sign-up must
        // finish first. Waiting for either end state means a failed sign-up fails this assertion
        // instead of timing out.
        assertTrue(stub.await(splash.liveData) { it is SplashViewState.InitSuccess || it is SplashViewState.Error }
                is SplashViewState.InitSuccess)
        val viewModel = OnBoardingViewModel()
        // Only the first two questions are answered here, yet the request still carries a third
        // (q3), sent with an empty answer list.
        val (music, time) = viewModel.getOnBoarding()!!.questions!!

        music.answers!!.filter { it.id == "q1a2" || it.id == "q1a4" }.forEach { it.isSelected = true }
        viewModel.updateCurrentPage(OnBoardingViewState.PagingAction(1, question = music, nickname = "Dana", gender = 2))
        time.answers!!.first { it.id == "q2a3" }.isSelected = true
        viewModel.updateCurrentPage(OnBoardingViewState.PagingAction(2, question = time, nickname = "Dana", gender = 2))
        viewModel.performRequest()

        val done = stub.await(viewModel.pagingLiveData) { it is OnBoardingViewState.Success || it is OnBoardingViewState.Error }
        // associate keeps one entry per question id, so it would hide a repeated question; the
        // check after the second send uses map for that reason.
        val sent = viewModel.mRequest.questions.associate { it.questionId to it.answersIds }
        assertEquals(mapOf("q1" to listOf("q1a2", "q1a4"), "q2" to listOf("q2a3"), "q3" to listOf()), sent)
        val user = (done as OnBoardingViewState.Success).user!!
        assertEquals("Dana", user.nickname)
        assertTrue(user.isFinishedOnBoarding)
        assertTrue(viewModel.getOnBoarding()!!.questions!!.all { q -> q.answers!!.none { it.isSelected == true } })

        // sent once more (the final page's button tapped again): each question goes out once
        viewModel.pagingLiveData.value = null
        viewModel.performRequest()
        assertTrue(stub.await(viewModel.pagingLiveData) { it is OnBoardingViewState.Success || it is OnBoardingViewState.Error }
                is OnBoardingViewState.Success)
        // The ids must come back as exactly three in order; a question added again on the second
        // send would lengthen this list.
        assertEquals(listOf("q1", "q2", "q3"), viewModel.mRequest.questions.map { it.questionId })
    }
}
