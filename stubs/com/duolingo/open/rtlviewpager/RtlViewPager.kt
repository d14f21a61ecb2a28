// Stands in for RtlViewPager (com.duolingo.open.rtlviewpager), which the registry does not serve.
package com.duolingo.open.rtlviewpager

import android.content.Context
import android.database.DataSetObserver
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

/**
 * A ViewPager whose pages run right to left under an RTL layout direction: page 0 is the rightmost.
 * Positions given to and returned by it (adapter, current item, page listeners) are the adapter's own.
 */
open class RtlViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ViewPager(context, attrs) {

    private var rtl = false
    private var userAdapter: PagerAdapter? = null
    private var reversing: Reversing? = null

    private fun flip(position: Int): Int {
        val count = userAdapter?.count ?: return position
        return if (rtl) count - 1 - position else position
    }

    override fun onRtlPropertiesChanged(layoutDirection: Int) {
        super.onRtlPropertiesChanged(layoutDirection)
        val nowRtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
        if (nowRtl == rtl) return
        val item = currentItem
        // pages are dropped under the old order and laid out again under the new one
        reversing?.let { super.setAdapter(null) }
        rtl = nowRtl
        reversing?.let {
            super.setAdapter(it)
            setCurrentItem(item, false)
        }
    }

    override fun setAdapter(adapter: PagerAdapter?) {
        reversing?.release()
        userAdapter = adapter
        reversing = adapter?.let { Reversing(it) }
        super.setAdapter(reversing)
        if (rtl && adapter != null) setCurrentItem(0, false)
    }

    override fun getAdapter(): PagerAdapter? = userAdapter

    override fun getCurrentItem(): Int = flip(super.getCurrentItem())

    override fun setCurrentItem(item: Int) = super.setCurrentItem(flip(item))

    override fun setCurrentItem(item: Int, smoothScroll: Boolean) = super.setCurrentItem(flip(item), smoothScroll)

    /**
     * The caller's listener is registered only inside a new wrapper, and
     * removeOnPageChangeListener is not overridden, so removing that same listener later leaves
     * the wrapper registered in this stub, unlike RtlViewPager, which maps each listener to its
     * wrapper and removes that.
     */
    override fun addOnPageChangeListener(listener: OnPageChangeListener) {
        val wrapper = object : OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                if (!rtl || positionOffset == 0f) listener.onPageScrolled(flip(position), positionOffset, positionOffsetPixels)
                else listener.onPageScrolled(flip(position) - 1, 1 - positionOffset, width - positionOffsetPixels)
            }

            override fun onPageSelected(position: Int) = listener.onPageSelected(flip(position))

            override fun onPageScrollStateChanged(state: Int) = listener.onPageScrollStateChanged(state)
        }
        super.addOnPageChangeListener(wrapper)
    }

    /** Shows the adapter's pages in reverse order when the pager is RTL. */
    private inner class Reversing(private val adapter: PagerAdapter) : PagerAdapter() {
        private val forward = object : DataSetObserver() {
            override fun onChanged() = notifyDataSetChanged()
        }

        init {
            adapter.registerDataSetObserver(forward)
        }

        override fun getCount() = adapter.count
        override fun isViewFromObject(view: View, obj: Any) = adapter.isViewFromObject(view, obj)
        override fun startUpdate(container: ViewGroup) = adapter.startUpdate(container)
        override fun finishUpdate(container: ViewGroup) = adapter.finishUpdate(container)
        override fun instantiateItem(container: ViewGroup, position: Int) = adapter.instantiateItem(container, flip(position))
        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) = adapter.destroyItem(container, flip(position), obj)
        override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) = adapter.setPrimaryItem(container, flip(position), obj)
        override fun getPageTitle(position: Int) = adapter.getPageTitle(flip(position))
        override fun getPageWidth(position: Int) = adapter.getPageWidth(flip(position))
        override fun saveState(): Parcelable? = adapter.saveState()
        override fun restoreState(state: Parcelable?, loader: ClassLoader?) = adapter.restoreState(state, loader)

        override fun getItemPosition(obj: Any): Int {
            val position = adapter.getItemPosition(obj)
            return if (position < 0) position else flip(position)
        }

        fun release() = adapter.unregisterDataSetObserver(forward)
    }
}
