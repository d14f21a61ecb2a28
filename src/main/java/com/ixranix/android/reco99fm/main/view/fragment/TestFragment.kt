/*
 * Fragment that shows a single drawable, whose resource id is passed through its arguments.
 * newInstance stores the id, and onViewCreated applies it to the iv_bg image after the base
 * fragment's setup.
 */
package com.ixranix.android.reco99fm.main.view.fragment

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.general.EcoProBaseFragment
import com.ixranix.android.reco99fm.main.viewModel.MainViewModel

class TestFragment : EcoProBaseFragment<MainViewModel>() {
    companion object {
        /**
         * Putting the id in arguments rather than a field lets the framework restore it when it
         * recreates the fragment.
         */
        fun newInstance(imageId: Int): TestFragment {
            val args = Bundle().apply {
                putInt("imageId", imageId)
            }
            val fragment = TestFragment()

            fragment.arguments = args
            return fragment
        }
    }

    override fun getLayout() = R.layout.fragment_test

    override fun getViewModelClass() = MainViewModel::class.java

    override fun getAnalyticsName() = "test_tab"
    private var iv_bg: ImageView? = null

    override fun initView(mRootView: ViewGroup?) {
        // This reference is kept, but onViewCreated looks the view up again rather than using it.
        iv_bg = mRootView?.findViewById(R.id.iv_bg)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Throws if the fragment was created without arguments; a missing "imageId" key reads as
        // 0.
        this.view!!.findViewById<ImageView>(R.id.iv_bg)
            .setImageResource(arguments!!.getInt("imageId"))

    }

}
