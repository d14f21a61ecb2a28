/*
 * Drives the onboarding questionnaire as a pager that the user cannot swipe, so every page change
 * is posted to the view model and comes back through pagingLiveData. The observer on that LiveData
 * moves the pager, jumps to the last page, or starts the request when an action is final. A
 * Success state hands the user to goToMailingIfNeeded. The page-change listener updates the
 * progress bar, the "n / total" counter and the Skip button. The intent's WITH_INTRODUCTION extra
 * changes the page counting and which controls are shown.
 */
package com.ixranix.android.reco99fm.OnBoarding.view.activity

import android.animation.ObjectAnimator
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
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
import com.ixranix.android.reco99fm.general.EcoBaseActivity
import com.ixranix.android.reco99fm.general.extensions.goToMailingIfNeeded
import com.ixranix.android.reco99fm.general.helper.EventsManager
import com.ixranix.android.reco99fm.general.utils.EcoPreferences
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.disposables.CompositeDisposable

class OnBoardingActivity : EcoBaseActivity<OnBoardingViewModel>() {
    /**
     * Holds the Skip click subscription until onDestroy clears it.
     */
    val disposables = CompositeDisposable()
    lateinit var mPager: NoSwipeRtlViewPager
    lateinit var mProgressBar: ProgressBar
    lateinit var mSkip: TextView
    lateinit var mProgressIndication: TextView

    /**
     * Number of pages left out of the progress total: two with introduction, none without.
     */
    private val skipNumOfPage: Int
        get() = if (withIntroduction()) 2 else 0

    /**
     * Resolved in initPager and used by indicateProgress to colour the two parts of the counter
     * text.
     */
    var turquoiseMid: Int = 0
    var grey: Int = 0

    override fun getViewModelClass(): Class<OnBoardingViewModel> = OnBoardingViewModel::class.java

    override fun getLayout(): Int = R.layout.onboarding_dialog

    override fun initView() {
        eventsManager = EventsManager(applicationContext)
        // Must be set before initPager, which reads the onboarding data and observes
        // pagingLiveData on this view model.
        mViewModel = ViewModelProviders.of(this).get(OnBoardingViewModel::class.java)

        mSkip = findViewById(R.id.skip)
        mPager = findViewById(R.id.pager)
        mProgressBar = findViewById(R.id.progress_bar)
        mProgressIndication = findViewById(R.id.progress_indication)

        // Both the onboarding result and its question list are asserted non-null, so a null from
        // the view model throws here.
        initPager(mViewModel.getOnBoarding()!!.questions!!)
        eventsManager.fireEvent(getString(R.string.preferences_questionnaire))

    }

    private fun initPager(questions: List<OnBoardingQuestion>) {
        turquoiseMid = ContextCompat.getColor(this@OnBoardingActivity, R.color.turquoise_mid)
        grey = ContextCompat.getColor(this@OnBoardingActivity, R.color.divider_grey)

        val fragments = createFragments(questions)

        // Rounded up so the steps reach the end. For example, a max of 100 over 6 counted pages
        // gives ceil(16.67) = 17, and the sixth step asks for 102, which the progress bar caps at
        // its max.
        val progressPerPage = Math.ceil(mProgressBar.max.toDouble() / (fragments.size - skipNumOfPage)).toInt()

        // With swiping off, pages change only through PagingAction states handled by the observer
        // below.
        mPager.setPagingEnabled(false)
        mPager.adapter = OnBoardingPagerAdapter(
                supportFragmentManager, fragments)
        // Keeps every page's fragment alive, so answers on earlier pages are not lost when the
        // user moves on.
        mPager.offscreenPageLimit = fragments.size

        mViewModel.pagingLiveData.observe(this@OnBoardingActivity, Observer { state ->
            if (state is OnBoardingViewState.PagingAction) {
                // count is one past the last index, and ViewPager clamps it to the last page,
                // shown without a scroll animation. The final fragment is then put in its skipped
                // state.
                if (state.jumpToLast) {
                    mPager.setCurrentItem((mPager.adapter as OnBoardingPagerAdapter).count, false)
                    if ((mPager.adapter as OnBoardingPagerAdapter)
                                    .fragments.last() is FinalOnBoardingFragment) {
                        ((mPager.adapter as OnBoardingPagerAdapter)
                                .fragments.last() as FinalOnBoardingFragment)
                                .setSkippedState()
                    }
                    return@Observer
                }

                // isFinal must be non-null here. A final action sends the request instead of
                // moving, and its result comes back later as a Success state.
                if (state.isFinal!!){
                    mViewModel.performRequest()
                    return@Observer
                }

                mPager.setCurrentItem(state.position!!)
            }
            else if (state is OnBoardingViewState.Success) {
                // A Success state with a null user does nothing.
                state.user?.let { goToMailingIfNeeded(this@OnBoardingActivity, it) }
            }

        })

        mPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                // On the last page with introduction, the progress bar, counter and Skip are
                // hidden. The pager's layout rules change, and nothing in this listener restores
                // them.
                if (position == fragments.size - 1 && withIntroduction()) {
                    mProgressIndication.visibility = View.GONE
                    mProgressBar.visibility = View.GONE
                    mSkip.visibility = View.GONE

                    // Let the pager stretch to the bottom on the final page
                    (mPager.layoutParams as RelativeLayout.LayoutParams).removeRule(RelativeLayout.ABOVE)
                    (mPager.layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                }


                // With introduction the raw index is shown, so page 1 reads "1 / n". Without it
                // the index is shifted by one, so page 0 reads "1 / n".
                if (withIntroduction())
                    indicateProgress(position, progressPerPage, fragments.size - skipNumOfPage)
                else
                    indicateProgress(position + 1, progressPerPage, fragments.size - skipNumOfPage)

                // The first and last pages count as non-interactive when there is an introduction.
                val validInteractionPosition = position != 0 && position != fragments.size - 1

                // Without introduction, Skip and the counter are always shown once a page is
                // selected.
                toggleSkip(if (withIntroduction()) validInteractionPosition else true)
                toggleProgressIndication(if (withIntroduction()) validInteractionPosition else true)
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })


        // With introduction the flow resumes at the question index saved in EcoPreferences;
        // without it, it starts at 0.
        val initialPage = if (withIntroduction())
            EcoPreferences.getInstance().currentOnboardingQuestion
        else
            0

        mViewModel.updateCurrentPage(
                OnBoardingViewState.PagingAction(
                        position = initialPage
                )
        )
        // Both stay hidden until onPageSelected turns them on.
        toggleSkip(false)
        toggleProgressIndication(false)

        disposables.add(RxView.clicks(mSkip).subscribe {
            // Without introduction, Skip on the last page posts jumpToLast, which marks the final
            // fragment as skipped. Otherwise it advances one page through the view model.
            if (!withIntroduction() && mPager.currentItem == fragments.size - 1) {
                mViewModel.updateCurrentPage(
                        OnBoardingViewState.PagingAction(
                                jumpToLast = true
                        )
                )
            } else {
                mViewModel.updateCurrentPage(
                        OnBoardingViewState.PagingAction(
                                position = mPager.currentItem + 1
                        )
                )
            }
        })
    }

    private fun indicateProgress(position: Int, progressPerPage: Int, totalSize: Int) {
        // Animates the bar to progressPerPage * position over 300 ms instead of setting it at
        // once.
        ObjectAnimator.ofInt(mProgressBar, "progress", progressPerPage * position)
                .setDuration(300)
                .start()

        // For example, position 3 of 7 gives "3 / 7": the span covering the digits of position is
        // turquoise, and " / 7" is grey.
        val spannable = SpannableString(String.format("%d / %d", position, totalSize))
        spannable.setSpan(ForegroundColorSpan(turquoiseMid), 0, position.toString().length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannable.setSpan(ForegroundColorSpan(grey), position.toString().length, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        mProgressIndication.text = spannable
    }

    private fun toggleSkip(isSkipEnabled: Boolean) {
        mSkip.isEnabled = isSkipEnabled
        // INVISIBLE keeps the button's layout space, and disabling it blocks clicks while it is
        // hidden.
        mSkip.visibility = if (isSkipEnabled) View.VISIBLE else View.INVISIBLE
    }

    private fun toggleProgressIndication(isIndicationEnabled: Boolean) {
        mProgressIndication.visibility = if (isIndicationEnabled) View.VISIBLE else View.INVISIBLE
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposes the Skip click subscription so it no longer runs after the activity is
        // destroyed.
        disposables.clear()

    }

    private fun createFragments(onBoardingQuestions: List<OnBoardingQuestion>): ArrayList<Fragment> {
        val fragments = ArrayList<Fragment>()

        // This list becomes the pager's pages, so its size drives the progress total and every
        // last-page check.
        fragments.add(FinalOnBoardingFragment.newInstance(true))
        return fragments
    }

    /**
     * Returns false when the intent has no extras or the key is missing.
     */
    private fun withIntroduction(): Boolean = intent.extras?.getBoolean(WITH_INTRODUCTION) ?: false

    companion object {
        const val WITH_INTRODUCTION = "with intro"
    }
}
