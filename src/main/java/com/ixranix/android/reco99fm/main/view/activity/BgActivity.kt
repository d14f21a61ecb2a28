/*
 * Screen that shows one drawable in its iv_bg image. The resource id comes from the "imageId"
 * intent extra.
 */
package com.ixranix.android.reco99fm.main.view.activity

import android.widget.ImageView
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.main.viewModel.MainViewModel
import com.zalrafen.infrastructure.mvvm.view.BaseActivity

class BgActivity : BaseActivity<MainViewModel>() {
    override fun getLayout() = R.layout.activity_bg

    override fun getViewModelClass() = MainViewModel::class.java
    override fun initView() {


        // If the extra is missing, the id is 0; a null intent throws.
        findViewById<ImageView>(R.id.iv_bg).setImageResource(
            intent!!.getIntExtra(
                "imageId",
                0
            )
        )
    }
}
