/*
 * Final onboarding page that collects a name and one of three gender choices and sends them to the
 * activity-scoped OnBoardingViewModel. initView binds the views and subscribes Rx click and text
 * streams that all pass through invalidateProceed, which keeps the enabled flag in the proceed
 * view's tag. It also observes pagingLiveData to lock the form while loading and to reopen it with
 * a dialog on error. The three containers form a single-choice group kept by toggleSelection, and
 * the subscriptions live in disposables until onDestroy.
 */
package com.ixranix.android.reco99fm.OnBoarding.view.fragment

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders

import com.airbnb.lottie.LottieAnimationView
import com.ixranix.android.reco99fm.OnBoarding.model.OnBoardingViewState
import com.ixranix.android.reco99fm.OnBoarding.viewmodel.OnBoardingViewModel
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.general.GeneralDialog
import com.ixranix.android.reco99fm.general.extensions.hideKeyboard
import com.ixranix.android.reco99fm.general.extensions.resolveError
import com.ixranix.android.reco99fm.login.model.realmObject.User
import com.jakewharton.rxbinding2.view.RxView
import com.jakewharton.rxbinding2.widget.RxTextView
import com.zalrafen.infrastructure.mvvm.view.BaseFragment

import io.reactivex.disposables.CompositeDisposable

import java.util.ArrayList

class FinalOnBoardingFragment : BaseFragment<OnBoardingViewModel>(){
    companion object {
        private const val IS_FINAL = "is final"
        /**
         * Puts isFinal in the arguments Bundle so it survives fragment recreation; isFinal() reads
         * it back and forwards it in the PagingAction sent on proceed.
         */
        fun newInstance(isFinal: Boolean): FinalOnBoardingFragment {
            val args = Bundle()
            args.putBoolean(IS_FINAL, isFinal)
            val fragment = FinalOnBoardingFragment()
            fragment.arguments = args
            return fragment
        }
    }

    var mInput : EditText? = null
    lateinit var mUndefined : ConstraintLayout
    lateinit var mBoy : ConstraintLayout
    lateinit var mGirl : ConstraintLayout
    lateinit var mProceed : TextView

    private var mDisabledGrey = 0

    private lateinit var shakeAnimation : Animation

    val disposables = CompositeDisposable()

    /**
     * The gender containers treated as one single-choice group by toggleSelection and
     * isButtonSelected.
     */
    val mButtons = ArrayList<ConstraintLayout>()

    override fun getLayout(): Int= R.layout.final_onboarding_layout

    override fun getViewModelClass(): Class<OnBoardingViewModel> =OnBoardingViewModel::class.java

    override fun initView(mRootView: ViewGroup?) {
        // Scoped to the activity, so this page and InitialOnBoardingFragment share one
        // OnBoardingViewModel instance.
        this.mViewModel = ViewModelProviders.of(requireActivity())[OnBoardingViewModel::class.java]
        shakeAnimation = AnimationUtils.loadAnimation(requireActivity(), R.anim.shake_animation)

        mInput = mRootView!!.findViewById(R.id.name_input)
        mUndefined = mRootView.findViewById(R.id.undefined_container)
        mBoy = mRootView.findViewById(R.id.boy_container)
        mGirl = mRootView.findViewById(R.id.girl_container)
        mProceed = mRootView.findViewById(R.id.proceed)
        mDisabledGrey = ContextCompat.getColor(requireActivity(), R.color.disabled_grey)

        mButtons.add(mBoy)
        mButtons.add(mGirl)
        mButtons.add(mUndefined)

        val undefinedClicks = RxView.clicks(mUndefined).subscribe {
            toggleSelection(mUndefined)
        }
        val boyClicks = RxView.clicks(mBoy).subscribe {
            toggleSelection(mBoy)
        }
        val girlClicks = RxView.clicks(mGirl).subscribe {
            toggleSelection(mGirl)
        }

        // Every edit to the name re-evaluates the proceed state, so emptying the field makes
        // proceed inert again.
        val inputChanges = RxTextView.textChanges(mInput!!).subscribe {
            invalidateProceed()
        }

        val proceedClicks = RxView.clicks(mProceed).subscribe {
            // The tag holds the Boolean last written by invalidateProceed, which also runs at the
            // end of setup so the cast finds a value.
            val isEnabled = mProceed.tag as Boolean
            if(isEnabled) {
                // gender codes: 0 none, 1 boy, 2 girl, 3 undefined
                var gender = 0
                // Enabled requires a selection, and toggleSelection never leaves two selected, so
                // exactly one of these checks matches here.
                if (mGirl.isSelected) {
                    gender = User.FEMALE
                }
                if (mBoy.isSelected) {
                    gender = User.MALE
                }
                if (mUndefined.isSelected) {
                    gender = User.UNDEFINED
                }
                mViewModel.updateCurrentPage(
                    OnBoardingViewState.PagingAction(null,
                        isFinal(),
                        null,
                        requireView().findViewById<EditText>(R.id.name_input)!!.text.toString(),
                        gender
                    )
                )
            }else {
                // When disabled, only a missing gender gives feedback by shaking the group; a
                // selected gender with an empty name does nothing.
                if (!isButtonSelected()) {
                    requireView().findViewById<ConstraintLayout>(R.id.gender_container)
                        .startAnimation(shakeAnimation)
                }
            }
        }

        disposables.addAll(undefinedClicks, boyClicks ,girlClicks, inputChanges, proceedClicks)


        // Sets the initial tag and the dimmed alpha before any click or text change.
        invalidateProceed()

        // Only Loading and Error are handled, and other states leave the form as it is. Loading
        // shows the loader, empties the proceed label and locks both inputs; Error restores them
        // and shows a dialog with the resolved error message.
        mViewModel.pagingLiveData.observe(viewLifecycleOwner){
            if(it is OnBoardingViewState.Loading){
                requireView().findViewById<LottieAnimationView>(R.id.loader)!!.visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.proceed)!!.text = ""

                mInput?.isEnabled = false
                mProceed.isEnabled = false
            }else if(it is OnBoardingViewState.Error){
                requireView().findViewById<LottieAnimationView>(R.id.loader)!!.visibility = View.GONE
                requireView().findViewById<TextView>(R.id.proceed)!!.text = getString(R.string.lets_go_to_my_music)

                mInput?.isEnabled = true
                mProceed.isEnabled = true

                GeneralDialog.newInstance(getString(R.string.oops), it.error.resolveError(),
                    R.drawable.ic_sad_bunny).show(fragmentManager!!, "")
            }
        }
    }

    /**
     * Defaults to false when the fragment was created without arguments.
     */
    private fun isFinal() : Boolean = if(arguments!= null) arguments!!.getBoolean(IS_FINAL) else false

    /**
     * Enabled only with a non-empty name and a selected gender, e.g. name "A" with no gender gives
     * tag false and alpha 0.5. The flag lives in the tag because isEnabled is switched separately
     * by the loading state.
     */
    private fun invalidateProceed() : Boolean{
        val isSelected = isButtonSelected()
        val isInputFilled = mInput!!.text.isNotEmpty()
        val enabled = isInputFilled && isSelected
        mProceed.tag = enabled
        mProceed.alpha = if(enabled) 1F else 0.5F
        return enabled
    }

    private fun isButtonSelected() : Boolean{
        var result = false
        mButtons.forEach {
            if(it.isSelected){
                result = true
            }
        }
        return result
    }

    /**
     * Hides the keyboard and clears the name focus first. An unselected container gets the
     * gradient, any other selected one is reset to grey and deselected, then it is selected and
     * proceed refreshed; e.g. boy selected, tap girl: boy resets and girl is selected. Tapping the
     * already selected one changes nothing else.
     */
    private fun toggleSelection(itemToToggle: ConstraintLayout){
        requireActivity().hideKeyboard()
        mInput?.clearFocus()
        val isSelected = itemToToggle.isSelected

        if(!isSelected){
            itemToToggle.setBackgroundResource(R.drawable.eco_gradient_bg)
            mButtons.forEach {
                // Compares by view id, so the three containers need distinct ids.
                if(it.id != itemToToggle.id){
                    if(it.isSelected) {
                        it.isSelected = false
                        val deselectedBg = ColorDrawable(ContextCompat.getColor(lifecycleActivity!!, R.color.light_grey_40))
                        it.background = deselectedBg
                    }
                }
            }
        }
        // a selected item stays selected until another one is chosen
        if(!itemToToggle.isSelected) {
            itemToToggle.isSelected = !itemToToggle.isSelected
            invalidateProceed()
        }
    }

    /**
     * mInput is null until initView runs, so an earlier call only updates the hint.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if(isVisibleToUser){
            mInput?.requestFocus()
        }
    }

    /**
     * clear() disposes every subscription added in initView.
     */
    override fun onDestroy() {
        super.onDestroy()

        disposables.clear()
    }

    /**
     * Swaps two heading texts; it uses requireView, so it must be called while the view exists.
     */
    fun setSkippedState(){
        requireView().findViewById<TextView>(R.id.woho).text = getString(R.string.oh_well)
        requireView().findViewById<TextView>(R.id.for_conclusion).text = getString(R.string.by_the_way)
    }


}
