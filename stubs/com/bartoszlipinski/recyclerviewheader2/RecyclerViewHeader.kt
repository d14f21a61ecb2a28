// Stands in for RecyclerViewHeader (com.bartoszlipinski.recyclerviewheader2), which the registry does not serve.
package com.bartoszlipinski.recyclerviewheader2

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A header laid over the top of a vertical RecyclerView, a sibling of it in the layout: attachTo
 * makes the list leave room above its first row, and the header scrolls away with that row.
 */
class RecyclerViewHeader @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    RelativeLayout(context, attrs, defStyleAttr) {

    private var recyclerView: RecyclerView? = null

    /** The list's layout manager must be set first (a vertical LinearLayoutManager or subclass). */
    fun attachTo(recycler: RecyclerView) {
        val manager = recycler.layoutManager
        check(manager is LinearLayoutManager && manager.orientation == RecyclerView.VERTICAL) {
            "RecyclerViewHeader needs a vertical LinearLayoutManager set on the list first"
        }
        recyclerView = recycler
        recycler.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                if (parent.getChildAdapterPosition(view) == 0) outRect.top = height
            }
        })
        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) = follow()
        })
        recycler.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> follow() }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        recyclerView?.invalidateItemDecorations()
    }

    /** A drag on the header (off its own clickable views) scrolls the list under it. */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val recycler = recyclerView ?: return super.onTouchEvent(event)
        val moved = MotionEvent.obtain(event)
        moved.offsetLocation(left + translationX - recycler.left, top + translationY - recycler.top)
        return recycler.onTouchEvent(moved).also { moved.recycle() }
    }

    /** Puts the header right above the list's first row, or hides it once that row has scrolled off. */
    private fun follow() {
        val recycler = recyclerView ?: return
        val manager = recycler.layoutManager ?: return
        val listTop = recycler.top + recycler.paddingTop
        if ((recycler.adapter?.itemCount ?: 0) == 0) {
            visibility = View.VISIBLE
            translationY = (listTop - top).toFloat()
            return
        }
        val first = manager.findViewByPosition(0)
        visibility = if (first == null) View.INVISIBLE else View.VISIBLE
        if (first != null) translationY = (recycler.top + manager.getDecoratedTop(first) - top).toFloat()
    }
}
