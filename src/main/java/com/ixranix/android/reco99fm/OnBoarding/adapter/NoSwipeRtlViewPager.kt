package com.ixranix.android.reco99fm.OnBoarding.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import com.duolingo.open.rtlviewpager.RtlViewPager

/**
 * A right-to-left pager whose page changes only in code: swiping is off unless setPagingEnabled(true).
 * (The main screen's pages follow the footer tabs, the onboarding pages the view model.)
 */
class NoSwipeRtlViewPager(context: Context, attrs: AttributeSet?) : RtlViewPager(context, attrs) {
    private var pagingEnabled = false

    fun setPagingEnabled(enabled: Boolean) {
        pagingEnabled = enabled
    }

    override fun onInterceptTouchEvent(ev: MotionEvent) = pagingEnabled && super.onInterceptTouchEvent(ev)

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent) = pagingEnabled && super.onTouchEvent(ev)
}
