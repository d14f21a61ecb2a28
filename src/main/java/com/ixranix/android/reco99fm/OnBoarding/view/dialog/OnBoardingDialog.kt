/*
 * Shows onboarding as a non-cancelable dialog that hosts a pager of pages, a progress bar, an "n /
 * total" counter and a skip button. Page changes go through the activity-scoped
 * OnBoardingViewModel: setup and the skip button post PagingAction states, and the pagingLiveData
 * observer turns them into pager moves or a final request. On Success the observer calls the
 * listener and then dismisses the dialog. Each page selection updates the progress, counter and
 * skip visibility. The WITH_INTRODUCTION argument, set by newInstance, decides whether the first
 * and last pages go uncounted and whether the start page is restored from EcoPreferences.
 */
package com.ixranix.android.reco99fm.OnBoarding.view.dialog

import android.animation.ObjectAnimator
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager

import com.ixranix.android.reco99fm.OnBoarding.adapter.NoSwipeRtlViewPager
import com.ixranix.android.reco99fm.OnBoarding.adapter.OnBoardingPagerAdapter
import com.ixranix.android.reco99fm.OnBoarding.model.OnBoardingQuestion
import com.ixranix.android.reco99fm.OnBoarding.model.OnBoardingViewState
import com.ixranix.android.reco99fm.OnBoarding.view.fragment.FinalOnBoardingFragment
import com.ixranix.android.reco99fm.OnBoarding.viewmodel.OnBoardingViewModel
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.general.utils.EcoPreferences
import com.jakewharton.rxbinding2.view.RxView
import com.zalrafen.infrastructure.mvvm.view.BaseDialog

import io.reactivex.disposables.CompositeDisposable

class OnBoardingDialog : BaseDialog<OnBoardingViewModel>() {
    override fun getLayout(): Int = R.layout.onboarding_dialog

    override fun getViewModelClass(): Class<OnBoardingViewModel> = OnBoardingViewModel::class.java

    /**
     * Holds the skip-button click subscription, which onDestroy clears.
     */
    val disposables = CompositeDisposable()
    lateinit var mSkip: TextView
    lateinit var mPager: NoSwipeRtlViewPager
    lateinit var mProgressBar: ProgressBar
    lateinit var mProgressIndication: TextView
    /**
     * Called only on Success; when it is null the dialog still dismisses itself.
     */
    var mOnboardingListener: OnboardingListener? = null

    override fun initView(mRootView: ViewGroup?) {
        // The view model is scoped to the hosting activity, so anything else in that activity
        // asking for OnBoardingViewModel gets this same instance and its pagingLiveData.
        mViewModel = ViewModelProviders.of(lifecycleActivity!!).get(OnBoardingViewModel::class.java)
        mSkip = mRootView?.findViewById<TextView>(R.id.skip_action)!!
        mPager = mRootView.findViewById<NoSwipeRtlViewPager>(R.id.pager_parent)!!
        mProgressBar = mRootView.findViewById(R.id.progress_bar)
        mProgressIndication = mRootView.findViewById(R.id.progress_indication)

        // Onboarding data and its questions must already be loaded in the view model; a null for
        // either throws here.
        val onBoarding = mViewModel.getOnBoarding()!!
        initPager(onBoarding.questions!!)

        // Back press and outside touches do not dismiss; only a Success state closes the dialog.
        isCancelable = false
    }

    /**
     * Both colors are resolved in initPager before any indicateProgress call and stay 0 until
     * then.
     */
    var turquoiseMid: Int = 0
    var grey: Int = 0

    /**
     * As written, the list holds a single FinalOnBoardingFragment, and its size drives every index
     * and total below.
     */
    private fun createFragments(questions: List<OnBoardingQuestion>): ArrayList<Fragment> {
        val fragments = arrayListOf<Fragment>()
        fragments.add(FinalOnBoardingFragment.newInstance(true))
        return fragments
    }

    private fun initPager(questions: List<OnBoardingQuestion>) {
        turquoiseMid = ContextCompat.getColor(lifecycleActivity!!, R.color.turquoise_mid)
        grey = ContextCompat.getColor(lifecycleActivity!!, R.color.divider_grey)

        val fragments = createFragments(questions)

        // Spreads the bar's max over the counted pages, rounding up: max 100 over 3 counted pages
        // gives ceil(33.3) = 34 per page.
        val progressPerPage = Math.ceil(mProgressBar.max.toDouble() / (fragments.size - skipNumOfPage)).toInt()

        mPager.setPagingEnabled(false)
        mPager.adapter = OnBoardingPagerAdapter(childFragmentManager, fragments)
        // Keeps every page attached, so page fragments keep their state while the pager moves.
        mPager.offscreenPageLimit = fragments.size

        mViewModel.pagingLiveData.observe(this, Observer { onboardingViewState ->
            when (onboardingViewState) {
                is OnBoardingViewState.PagingAction -> {
                    when {
                        // jumpToLast is checked before isFinal, so a state with both set only
                        // jumps.
                        onboardingViewState.jumpToLast -> {
                            // Passing count, one past the last index, lands on the last page
                            // because ViewPager clamps the item to count - 1.
                            mPager.setCurrentItem((mPager.adapter as OnBoardingPagerAdapter).count, false)
                            if ((mPager.adapter as OnBoardingPagerAdapter).fragments.last() is FinalOnBoardingFragment) {
                                ((mPager.adapter as OnBoardingPagerAdapter).fragments.last() as FinalOnBoardingFragment)
                                        .setSkippedState()
                            }
                        }

                        // isFinal must be non-null whenever jumpToLast is false, or this throws.
                        onboardingViewState.isFinal!! -> {
                            mViewModel.performRequest()
                        }

                        else -> mPager.currentItem = onboardingViewState.position!!
                    }
                }

                is OnBoardingViewState.Success -> {
                    // The listener runs before dismissal; the state-loss variant lets the dismiss
                    // go through even after the activity has saved its state.
                    mOnboardingListener?.finishedOnboarding()
                    dismissAllowingStateLoss()
                }
            }
        })

        mPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                //Hide Progress indication  && Progress-bar && Skip btn
                if (position == fragments.size - 1 && withIntroduction()) {
                    mProgressIndication.visibility = View.GONE
                    mProgressBar.visibility = View.GONE
                    mSkip.visibility = View.GONE
                    (mPager.layoutParams as RelativeLayout.LayoutParams).removeRule(RelativeLayout.ABOVE)
                    (mPager.layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                }

                when {
                    // With the introduction, page 0 is the intro and shows 0. Without it,
                    // positions are shifted to start at 1, so index 2 shows "3 / total".
                    withIntroduction() -> indicateProgress(position, progressPerPage, fragments.size - skipNumOfPage)
                    else -> indicateProgress(position + 1, progressPerPage, fragments.size - skipNumOfPage)
                }
                // With the introduction, the first and last pages show neither skip nor progress
                toggleSkip(!(withIntroduction() && (position == 0 || position == (fragments.size - 1))))
                toggleProgressIndication(!(withIntroduction() && (position == 0 || position == (fragments.size - 1))))
            }
        })

        // With the introduction the pager resumes at the stored question index; otherwise it
        // starts at the first page.
        val currentPage = when {
            withIntroduction() -> EcoPreferences.getInstance().currentOnboardingQuestion
            else -> 0
        }
        mViewModel.updateCurrentPage(OnBoardingViewState.PagingAction(currentPage))
        // Both controls start hidden and are shown again by onPageSelected.
        toggleSkip(false)
        toggleProgressIndication(false)

        val disposable = RxView.clicks(mSkip).subscribe {
            when {
                // The skip button advances one page, except on the last page without the
                // introduction, where it asks for the final request instead.
                withIntroduction() || mPager.currentItem != (fragments.size - 1) ->
                    mViewModel.updateCurrentPage(OnBoardingViewState.PagingAction(mPager.currentItem + 1))
                else -> mViewModel.updateCurrentPage(OnBoardingViewState.PagingAction(isFinal = true))
            }
        }

        disposables.add(disposable)
    }

    /**
     * With the introduction, the intro and final pages are left out of the counted total.
     */
    private val skipNumOfPage: Int
        get() = (if (withIntroduction()) 2 else 0)

    internal fun indicateProgress(position: Int, progressPerPage: Int, totalSize: Int) {

        // Animates the bar to progressPerPage × position over 300 ms. ProgressBar clamps the
        // rounded-up product to its max.
        val anim = ObjectAnimator.ofInt(mProgressBar, "progress", progressPerPage * position)
        anim.duration = 300
        anim.start()
        val text = String.format("%d / %d", position, totalSize)
        val spannable = SpannableString(text)
        // For "3 / 10", characters 0–1 ("3") get turquoise and 1–6 (" / 10") get grey.
        spannable.setSpan(ForegroundColorSpan(turquoiseMid), 0, position.toString().length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannable.setSpan(ForegroundColorSpan(grey), position.toString().length, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        mProgressIndication.text = spannable

    }

    internal fun toggleSkip(isSkipEnabled: Boolean) {
        // Disabling as well as hiding stops clicks on the invisible button. INVISIBLE keeps its
        // layout space.
        mSkip.isEnabled = isSkipEnabled
        mSkip.visibility = if (isSkipEnabled) View.VISIBLE else View.INVISIBLE
    }

    internal fun toggleProgressIndication(isIndicationEnabled: Boolean) {
        mProgressIndication.visibility = if (isIndicationEnabled) View.VISIBLE else View.INVISIBLE
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the click subscription so it no longer reaches the dialog's views.
        disposables.clear()
    }

    /**
     * False when no arguments were set.
     */
    internal fun withIntroduction(): Boolean = arguments?.getBoolean(WITH_INTRODUCTION) ?: false

    interface OnboardingListener {
        fun finishedOnboarding()
    }

    companion object {

        const val WITH_INTRODUCTION = "with intro"

        /**
         * The flag goes into the arguments bundle, which Android restores when it recreates the
         * dialog.
         */
        fun newInstance(withIntroduction: Boolean): OnBoardingDialog {
            val bundle = Bundle()
            bundle.putBoolean(WITH_INTRODUCTION , withIntroduction)
            val onBoardingDialog = OnBoardingDialog()
            onBoardingDialog.arguments = bundle
            return onBoardingDialog
        }
    }
}
