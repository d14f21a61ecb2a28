/*
 * Shows one onboarding question as a two-column grid of answers where the user may pick several,
 * and moves the shared OnBoardingViewModel on when the button is pressed. initView takes the
 * activity-scoped view model and, if setQuestion was not called, finds the question by the id kept
 * in the arguments. It then builds the grid and wires the button. Each answer click rechecks the
 * answers and enables the button only while one of them is selected. On the last question the
 * button shows a loader and sends the final paging action; an Error on pagingLiveData hides the
 * loader and opens a dialog.
 */
package com.ixranix.android.reco99fm.OnBoarding.view.fragment

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.ixranix.android.reco99fm.OnBoarding.adapter.AnswerClickListener
import com.ixranix.android.reco99fm.OnBoarding.adapter.AnswersAdapter
import com.ixranix.android.reco99fm.OnBoarding.model.OnBoardingAnswer
import com.ixranix.android.reco99fm.OnBoarding.model.OnBoardingQuestion
import com.ixranix.android.reco99fm.OnBoarding.model.OnBoardingViewState
import com.ixranix.android.reco99fm.OnBoarding.view.activity.OnBoardingActivity
import com.ixranix.android.reco99fm.OnBoarding.viewmodel.OnBoardingViewModel
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.general.GeneralDialog
import com.ixranix.android.reco99fm.general.extensions.resolveError
import com.jakewharton.rxbinding2.view.RxView
import com.zalrafen.infrastructure.mvvm.view.BaseFragment

import io.reactivex.disposables.CompositeDisposable

/**
 * Allow the user to select multiple answers.
 *
 */
class OnBoardingMultiSelectFragment : BaseFragment<OnBoardingViewModel>() {

    companion object {
        private const val IS_LAST = "is_last"
        private const val QUESTION_ID = "question_id"

        /**
         * setQuestion must be called before the view is built, because initView and initRecycler
         * read mQuestion immediately. A fragment the system recreates finds it again by the id that
         * setQuestion keeps in its arguments.
         */
        fun newInstance(isLast: Boolean, withIntroduction: Boolean): OnBoardingMultiSelectFragment {

            val fragment = OnBoardingMultiSelectFragment()
            val bundle = Bundle()
            bundle.putBoolean(IS_LAST, isLast)
            bundle.putBoolean(OnBoardingActivity.WITH_INTRODUCTION, withIntroduction)
            fragment.arguments = bundle
            return fragment
        }
    }

    private var mIsLast: Boolean = false
    /**
     * Resolved in initView; toggleImDone uses it as the text colour of the disabled button.
     */
    private var mDisabledGrey: Int = 0
    private lateinit var mQuestion : OnBoardingQuestion

    /**
     * Holds the button click subscription until onDestroy clears it.
     */
    val disposables = CompositeDisposable()

    /**
     * Each answer click appends the clicked answer's id, if it has one.
     */
    val mSelectedAnswerIds = ArrayList<String>()

    private lateinit var mImDone: TextView

    override fun initView(mRootView: ViewGroup?) {

        // Scoped to the activity, so every onboarding page shares one view model and its
        // pagingLiveData.
        mViewModel = ViewModelProviders.of(getLifecycleActivity()!!).get(OnBoardingViewModel::class.java)
        // Skipped when setQuestion already ran; otherwise first throws if no question has the
        // stored id.
        if (!::mQuestion.isInitialized) mQuestion = mViewModel.getOnBoarding()!!.questions!!.first { it.id == arguments!!.getString(QUESTION_ID) }

        mImDone = mRootView!!.findViewById<TextView>(R.id.im_done)

        mDisabledGrey = ContextCompat.getColor(getLifecycleActivity()!!, R.color.disabled_grey)

        initRecycler()

        val disposable = RxView.clicks(mImDone).subscribe {

            // Not the last page: ask for the question with the next index, so index 2 leads to 3.
            if (!arguments!!.getBoolean(IS_LAST))  {

                mViewModel.updateCurrentPage(OnBoardingViewState.PagingAction(mQuestion.index!!+1, null, mQuestion, null, null, false))

            } else {

                // Last page: show the loader and lock the button while the final request runs.
                requestState(true)

                // Sends no next index, with true as the second argument instead.
                mViewModel.updateCurrentPage(OnBoardingViewState.PagingAction(null, true, mQuestion, null, null, false))
            }

        }

        mImDone.text = getString(if(arguments!!.getBoolean(IS_LAST)) R.string.im_done else R.string.continue_)

        mRootView.findViewById<TextView>(R.id.question_title)?.text = mQuestion.title

        disposables.add(disposable)

        // Starts disabled, since no answer click has reported a selection yet.
        toggleImDone(false)

        // Tied to the view lifecycle, so the observer goes away with the view; this page reacts
        // only to Error states.
        mViewModel.pagingLiveData.observe(viewLifecycleOwner, Observer { state ->

            when (state) {

                is OnBoardingViewState.Error -> {

                    requestState(false)

                    // The dialog's message comes from resolveError on the state's error.
                    val generalDialog = GeneralDialog.newInstance(getString(R.string.oops), state.error.resolveError(), R.drawable.ic_sad_bunny)
                    generalDialog.show(fragmentManager!!, "")
                }
            }

        })
    }

    /**
     * Switches between loading (loader shown, label blank, button disabled) and idle; idle always
     * restores the im_done label.
     */
    private fun requestState(isRequestUnderway: Boolean) {

        requireView().findViewById<LottieAnimationView>(R.id.loader).visibility = if (isRequestUnderway) View.VISIBLE else View.GONE

        mImDone.text = if (isRequestUnderway) "" else getString(R.string.im_done)

        mImDone.isEnabled = !isRequestUnderway

    }

    /**
     * Stores the id as well when arguments exist; with null arguments only the field is set.
     */
    fun setQuestion(onBoardingQuestion: OnBoardingQuestion) {
        mQuestion = onBoardingQuestion
        arguments?.putString(QUESTION_ID, onBoardingQuestion.id)
    }

    private fun initRecycler() {

        val recycler = mRootView?.findViewById<RecyclerView>(R.id.answers_recycler)

        recycler?.layoutManager = GridLayoutManager(context, 2)

        val adapter = AnswersAdapter(object : AnswerClickListener {

            override fun onAnswerClicked(answer: OnBoardingAnswer) {

                answer.id?.let { mSelectedAnswerIds.add(it) }

                // every answer is checked, so a missing selection flag always fails
                var anySelected = false
                // Recomputed from all answers on each click instead of counted up, so the result
                // follows the flags as they stand now.
                for (item in mQuestion.answers!!) {
                    if (item.isSelected!!) {
                        anySelected = true
                    }
                }
                // For example, three answers with one of them selected enable the button; none
                // selected disables it again.
                toggleImDone(anySelected)

            }
        }, true)

        recycler?.adapter = adapter

        // The answers are handed over only after the adapter is attached to the recycler.
        adapter.update(mQuestion.answers)
    }


    private fun toggleImDone(isEnabled: Boolean) {
        mImDone.isEnabled = isEnabled
        mImDone.setTextColor(if (isEnabled) Color.WHITE else mDisabledGrey)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposes of the click subscription made in initView.
        disposables.clear()
    }

    override fun getLayout(): Int {
        return R.layout.on_boarding_multi_select_layout
    }

    override fun getViewModelClass(): Class<OnBoardingViewModel> {
        return OnBoardingViewModel::class.java
    }

}
