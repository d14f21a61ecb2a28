package com.ixranix.android.reco99fm.splash.view

import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.general.EcoBaseActivity
import com.zalrafen.infrastructure.mvvm.viewmodel.BaseViewModel

/**
 * Opened by the splash when the server allows no content in the user's region; it only tells so.
 */
class RegionNotAllowedActivity : EcoBaseActivity<RegionNotAllowedViewModel>() {
    /**
     * The layout holds the whole message, and the screen has no actions.
     */
    override fun getLayout() = R.layout.activity_region_not_allowed

    override fun getViewModelClass() = RegionNotAllowedViewModel::class.java

    /**
     * Nothing to bind.
     */
    override fun initView() = Unit
}

/**
 * Required by the base activity's view model type; it holds no state.
 */
class RegionNotAllowedViewModel : BaseViewModel()
