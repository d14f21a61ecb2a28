package com.ixranix.android.reco99fm.forceUpdate

import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.general.EcoBaseActivity
import com.ixranix.android.reco99fm.general.utils.NavigationUtils
import com.zalrafen.infrastructure.mvvm.viewmodel.BaseViewModel
import kotlinx.android.synthetic.main.activity_force_update.*

/**
 * Opened by the splash when the server asks for a newer app version than this one; the app goes no further.
 * The button opens the app's store page.
 */
class ForceUpdateActivity : EcoBaseActivity<ForceUpdateViewModel>() {
    override fun getLayout() = R.layout.activity_force_update

    override fun getViewModelClass() = ForceUpdateViewModel::class.java

    override fun initView() {
        btn_update.setOnClickListener {
            NavigationUtils.browser(this, "https://play.google.com/store/apps/details?id=$packageName")
        }
    }
}

/**
 * Required by the base activity's view model type; it holds no state.
 */
class ForceUpdateViewModel : BaseViewModel()
