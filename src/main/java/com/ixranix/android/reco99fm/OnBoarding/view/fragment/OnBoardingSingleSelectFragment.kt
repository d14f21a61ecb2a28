/*
 * Shows one onboarding question as a two-column grid of answers where one tap both answers and
 * moves on. Like the multi-select page, initView takes the activity-scoped OnBoardingViewModel
 * and, if setQuestion was not called, finds the question by the id kept in its arguments. Each
 * answer click asks the view model to page to the question with the next index; this page has no
 * button, no selection list and no error handling.
 */
package com.ixranix.android.reco99fm.OnBoarding.view.fragment

import android.os.Bundle
import android.view.ViewGroup
import android.widget.TextView

import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ixranix.android.reco99fm.OnBoarding.adapter.AnswerClickListener
import com.ixranix.android.reco99fm.OnBoarding.adapter.AnswersAdapter
import com.ixranix.android.reco99fm.OnBoarding.model.OnBoardingAnswer
import com.ixranix.android.reco99fm.OnBoarding.model.OnBoardingQuestion
import com.ixranix.android.reco99fm.OnBoarding.model.OnBoardingViewState
import com.ixranix.android.reco99fm.OnBoarding.viewmodel.OnBoardingViewModel
import com.ixranix.android.reco99fm.R
import com.zalrafen.infrastructure.mvvm.view.BaseFragment

class OnBoardingSingleSelectFragment : BaseFragment<OnBoardingViewModel>() {

    companion object {
        private const val QUESTION_ID = "question_id"

        fun newInstance(): OnBoardingSingleSelectFragment {

            val fragment = OnBoardingSingleSelectFragment()
            // The question arrives through setQuestion, which keeps its id here for a fragment the
            // system recreates.
            fragment.arguments = Bundle()
            return fragment
        }
    }

    /**
     * Set through setQuestion before initView runs; a recreated fragment reads it back by the id
     * in its arguments.
     */
    lateinit var mQuestion : OnBoardingQuestion

    /**
     * Stores the id as well when arguments exist; newInstance always provides them.
     */
    fun setQuestion(onBoardingQuestion: OnBoardingQuestion) {
        mQuestion = onBoardingQuestion
        arguments?.putString(QUESTION_ID, onBoardingQuestion.id)
    }


    override fun initView(mRootView: ViewGroup?) {

        // Scoped to the activity, so this page shares its view model with the other onboarding
        // pages.
        mViewModel =
                ViewModelProviders.of(getLifecycleActivity()!!).get(OnBoardingViewModel::class.java)
        // Throws if the view model has no onboarding, no questions, or no question with the saved
        // id.
        if (!::mQuestion.isInitialized) mQuestion = mViewModel.getOnBoarding()!!.questions!!.first { it.id == arguments!!.getString(QUESTION_ID) }

        initRecycler()
    }


    private fun initRecycler() {

        val recycler = mRootView?.findViewById<RecyclerView>(R.id.answers_recycler)


        var title = mRootView?.findViewById<TextView>(R.id.question_title)


        recycler?.layoutManager = GridLayoutManager(context, 2)

        val adapter = AnswersAdapter(object : AnswerClickListener {

            override fun onAnswerClicked(answer: OnBoardingAnswer) {

                // Any answer pages forward at once with only the question, not the clicked answer;
                // index 0 leads to 1.
                mViewModel.updateCurrentPage(OnBoardingViewState.PagingAction(mQuestion.index!!+1, null, mQuestion, null, null, false))
            }
        }, true)

        recycler?.adapter = adapter

        // The answers are handed over only after the adapter is attached to the recycler.
        adapter.update(mQuestion.answers)

        // The title is looked up in the root view and left unset if the layout lacks it.
        title?.text = mQuestion.title

    }

    override fun getLayout(): Int {
        return R.layout.on_boarding_single_select_layout
    }

    override fun getViewModelClass(): Class<OnBoardingViewModel> {
        return OnBoardingViewModel::class.java
    }

}
