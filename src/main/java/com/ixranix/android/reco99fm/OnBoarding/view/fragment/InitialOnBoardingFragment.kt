/*
 * First onboarding page offering proceed and skip. Both post a PagingAction with 1 as its first
 * value to the OnBoardingViewModel shared through the activity, and skip also passes true as a
 * final value. Wiring happens in onViewCreated rather than in the empty initView, and the click
 * subscriptions stay in disposables until onDestroy.
 */
package com.ixranix.android.reco99fm.OnBoarding.view.fragment

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.lifecycle.ViewModelProviders

import com.ixranix.android.reco99fm.OnBoarding.model.OnBoardingViewState
import com.ixranix.android.reco99fm.OnBoarding.viewmodel.OnBoardingViewModel
import com.ixranix.android.reco99fm.R
import com.jakewharton.rxbinding2.view.RxView
import com.zalrafen.infrastructure.mvvm.view.BaseFragment

import io.reactivex.disposables.CompositeDisposable

class InitialOnBoardingFragment : BaseFragment<OnBoardingViewModel>(){
    companion object {
        fun newInstance(): InitialOnBoardingFragment {
            return InitialOnBoardingFragment()
        }
    }

    val disposables = CompositeDisposable()

    override fun getLayout(): Int = R.layout.initial_onboarding_layout

    override fun getViewModelClass(): Class<OnBoardingViewModel> =OnBoardingViewModel::class.java

    override fun initView(mRootView: ViewGroup?) {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Activity scope gives the same instance that FinalOnBoardingFragment uses.
        val viewModel = ViewModelProviders.of(lifecycleActivity!!)[OnBoardingViewModel::class.java]

        val proceedClicks = RxView.clicks(mRootView?.findViewById<TextView>(R.id.proceed)!!).subscribe {
            viewModel.updateCurrentPage(OnBoardingViewState.PagingAction(1, null, null, null, null))
        }

        val skipClicks = RxView.clicks(requireView().findViewById<TextView>(R.id.not_right_now)).subscribe {
            // Differs from the proceed action only by the trailing true.
            viewModel.updateCurrentPage(OnBoardingViewState.PagingAction(1, null, null, null, null, true))
        }

        disposables.addAll(proceedClicks, skipClicks)
    }

    override fun onDestroy() {
        super.onDestroy()

        disposables.clear()
    }

}
