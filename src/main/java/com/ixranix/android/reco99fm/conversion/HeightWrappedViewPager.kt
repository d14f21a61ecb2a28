/*
 * A ViewPager whose height wraps its tallest attached child instead of filling the parent.
 */
package com.ixranix.android.reco99fm.conversion

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.viewpager.widget.ViewPager

class HeightWrappedViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        ViewPager(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var height = 0
        for (i in 0 until childCount) {
            val view = getChildAt(i)
            // An UNSPECIFIED height spec lets each child report its natural height; for example,
            // children measuring 120 and 300 px leave height at 300.
            view.measure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            val currentHeight = view.measuredHeight
            if (currentHeight > height)
                height = currentHeight
        }

        // Zero means there are no children or none has any height, so the parent's own spec is
        // kept.
        val newHeightMeasureSpec = if (height != 0) View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY) else heightMeasureSpec

        super.onMeasure(widthMeasureSpec, newHeightMeasureSpec)
    }
}
