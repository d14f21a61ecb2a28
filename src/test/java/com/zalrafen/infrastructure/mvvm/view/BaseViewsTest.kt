package com.zalrafen.infrastructure.mvvm.view

import android.app.Application
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import com.zalrafen.infrastructure.mvvm.viewmodel.BaseViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BaseViewsTest {

    class SampleViewModel : BaseViewModel()

    class SampleActivity : BaseActivity<SampleViewModel>() {
        var initViews = 0
        var textInInitView: View? = null
        var modelInInitView: SampleViewModel? = null

        override fun getLayout() = android.R.layout.simple_list_item_2
        override fun getViewModelClass() = SampleViewModel::class.java
        override fun initView() {
            initViews++
            textInInitView = findViewById(android.R.id.text1)
            modelInInitView = mViewModel
        }
    }

    class SampleFragment : BaseFragment<SampleViewModel>() {
        var rootInInitView: ViewGroup? = null
        var viewInInitView: View? = null
        var modelInInitView: SampleViewModel? = null

        override fun getLayout() = android.R.layout.simple_list_item_2
        override fun getViewModelClass() = SampleViewModel::class.java
        override fun initView(mRootView: ViewGroup?) {
            rootInInitView = mRootView
            viewInInitView = requireView()
            modelInInitView = mViewModel
        }
    }

    /** An activity's initView runs once, after its layout is shown and its own view model exists. */
    @Test
    fun activityInitViewRunsOnceWithLayoutAndViewModel() {
        val activity = Robolectric.buildActivity(SampleActivity::class.java).setup().get()

        assertEquals(1, activity.initViews)
        assertNotNull(activity.textInInitView)
        assertSame(ViewModelProviders.of(activity).get(SampleViewModel::class.java), activity.modelInInitView)
    }

    /** A fragment's initView gets its inflated root once the view exists, with the fragment's own view model. */
    @Test
    fun fragmentInitViewRunsOnTheAttachedViewWithItsViewModel() {
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = SampleFragment()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()

        assertSame(fragment.view, fragment.rootInInitView)
        assertSame(fragment.view, fragment.viewInInitView)
        assertNotNull(fragment.rootInInitView!!.findViewById<View>(android.R.id.text1))
        assertSame(ViewModelProviders.of(fragment).get(SampleViewModel::class.java), fragment.modelInInitView)
    }
}
