/*
 * Callback through which an answer row reports a tapped answer.
 */
package com.ixranix.android.reco99fm.OnBoarding.adapter

import com.ixranix.android.reco99fm.OnBoarding.model.OnBoardingAnswer

interface AnswerClickListener {
    fun onAnswerClicked(answer: OnBoardingAnswer)
}
