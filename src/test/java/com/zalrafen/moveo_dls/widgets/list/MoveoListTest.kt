package com.zalrafen.moveo_dls.widgets.list

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.baoyz.widget.PullRefreshLayout
import com.zalrafen.moveo_dls.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // EcoProApplication does not compile yet
class MoveoListTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private class NamesAdapter(val names: MutableList<String> = mutableListOf()) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = names.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(TextView(parent.context)) {}
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder.itemView as TextView).text = names[position]
        }
    }

    private fun show(list: MoveoList, adapter: NamesAdapter) {
        list.setLayoutManager(LinearLayoutManager(activity))
        list.setAdapter(adapter)
        activity.setContentView(list)
        layOut(list)
    }

    private fun layOut(list: MoveoList) {
        shadowOf(Looper.getMainLooper()).idle()
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)
    }

    /** While the adapter is still empty the list shows skeleton rows; once data comes in, the real rows replace them. */
    @Test
    fun showsSkeletonWhileLoadingThenTheRealList() {
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.useSkeleton, "true")
            .addAttribute(R.attr.skeletonLayout, "@android:layout/simple_list_item_2")
            .addAttribute(R.attr.emptyStateLayout, "@android:layout/simple_list_item_1")
            .build()
        val list = MoveoList(activity, attrs)
        val adapter = NamesAdapter()
        show(list, adapter)
        val recycler = list.list!!
        assertNotNull("skeleton row", recycler.getChildAt(0).findViewById(android.R.id.text2))

        adapter.names += listOf("Song A", "Song B")
        adapter.notifyItemRangeInserted(0, 2)
        layOut(list)

        assertSame(adapter, recycler.adapter)
        assertEquals(2, recycler.childCount)
        assertEquals("Song A", (recycler.getChildAt(0) as TextView).text.toString())
    }

    /** With pull to refresh on, dragging the list down from its top asks the screen to reload. */
    @Test
    fun pullingDownAtTheTopRefreshes() {
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.usePullRefresh, "true").build()
        val list = MoveoList(activity, attrs)
        show(list, NamesAdapter(mutableListOf("Song A", "Song B")))
        var refreshes = 0
        list.setOnRefreshListener(object : PullRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                refreshes++
            }
        })

        val start = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 200f, MotionEvent.ACTION_MOVE to 400f, MotionEvent.ACTION_UP to 400f)
            .forEachIndexed { i, (action, y) ->
                val event = MotionEvent.obtain(start, start + 20L * i, action, 100f, y, 0)
                list.dispatchTouchEvent(event)
                event.recycle()
            }

        assertEquals(1, refreshes)
    }
}
