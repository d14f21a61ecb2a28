/*
 * A NestedScrollView that gives any direct child containing a RecyclerView, at any depth, an
 * unbounded height when measuring it, so the whole list lays out inside the scroll view and
 * scrolls with it. Every other child is measured the normal way.
 */
package com.ixranix.android.reco99fm.general.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView

open class SmartNestedScrollView : NestedScrollView {

	@JvmOverloads
	constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
			: super(context, attrs, defStyleAttr)

	override fun measureChildWithMargins(child: View?, parentWidthMeasureSpec: Int, widthUsed: Int, parentHeightMeasureSpec: Int, heightUsed: Int) {
		if (findNestedRecyclerView(child) != null) {
			val lp = child?.layoutParams as ViewGroup.MarginLayoutParams
			// A child holding a RecyclerView is measured unbounded in height, so the list takes the
			// height of all its rows
			val childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(lp.topMargin + lp.bottomMargin, MeasureSpec.UNSPECIFIED)
			child.measure(parentWidthMeasureSpec, childHeightMeasureSpec)
		} else
			super.measureChildWithMargins(child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed)
	}

	/**
	 * Depth-first search that returns the first RecyclerView it finds. It checks the view itself
	 * before its children, and the children in index order. It returns null for a null view or for
	 * a leaf that is not a RecyclerView.
	 */
	private fun findNestedRecyclerView(view: View?): RecyclerView? {
		return when (view) {
			is RecyclerView -> view
			is ViewGroup -> {
				for (i in 0 until view.childCount) {
					findNestedRecyclerView(view.getChildAt(i))?.let {
						return it
					}
				}
				null
			}
			else            -> null
		}
	}
}
