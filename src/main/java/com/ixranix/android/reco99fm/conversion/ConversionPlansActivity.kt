/*
 * Hosts the plan list under a header whose back or close control calls onBackPressed, and flags
 * the embedded ConversionFragment with isUpdateView(true).
 */
package com.ixranix.android.reco99fm.conversion

import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.general.widget.HeaderView
import com.zalrafen.infrastructure.mvvm.view.BaseActivity

class ConversionPlansActivity : BaseActivity<ConversionViewModel>() {

    override fun getLayout() = R.layout.activity_conversion_plans

    override fun getViewModelClass() = ConversionViewModel::class.java
    /**
     * The cast throws if the conversion_fragment container holds no fragment or one of another
     * type.
     */
    override fun initView() {
        findViewById<HeaderView>(R.id.header_view).setBackOrCloseClickListener { onBackPressed() }

        (supportFragmentManager.findFragmentById(R.id.conversion_fragment) as ConversionFragment).isUpdateView(true)
    }
}
