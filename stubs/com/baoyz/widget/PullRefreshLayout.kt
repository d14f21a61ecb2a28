// Stands in for PullRefreshLayout (com.baoyz.widget), which the registry does not serve.
package com.baoyz.widget

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.os.SystemClock
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.ImageView

/**
 * Wraps one scrolling child (the list). Pulling down while the child is at its top drags it down and
 * draws the refresh drawable in the gap; letting go past the refresh distance starts a refresh and
 * calls the listener. setRefreshing(false) puts the child back.
 */
open class PullRefreshLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ViewGroup(context, attrs) {

    interface OnRefreshListener {
        fun onRefresh()
    }

    private val density = resources.displayMetrics.density
    private val refreshDistance = 64 * density
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val indicator = ImageView(context)
    /**
     * This stub starts with the ring drawable, while the library's default indicator is its
     * material style.
     */
    private var drawable: RefreshDrawable = RingDrawable(density)
    private var listener: OnRefreshListener? = null
    private var refreshing = false
    private var offset = 0f
    private var startY = 0f
    private var dragging = false
    private var animator: ValueAnimator? = null

    /**
     * In this stub, attrs go only to ViewGroup, so the library's XML attributes for the refresh
     * type and colors are never read here.
     */
    init {
        indicator.setImageDrawable(drawable)
        indicator.visibility = View.GONE
        addView(indicator)
    }

    fun setOnRefreshListener(listener: OnRefreshListener) {
        this.listener = listener
    }

    fun setRefreshing(refreshing: Boolean) {
        if (this.refreshing == refreshing) return
        this.refreshing = refreshing
        if (refreshing) drawable.start() else drawable.stop()
        animateTo(if (refreshing) refreshDistance else 0f)
    }

    /** STYLE_RING is the only built-in style. */
    fun setRefreshStyle(style: Int) {
        // Any style other than STYLE_RING throws IllegalArgumentException in this stub, while the
        // library also accepts its other built-in styles, such as the material one.
        require(style == STYLE_RING) { "Unknown refresh style $style" }
        setRefreshDrawable(RingDrawable(density))
    }

    fun setRefreshDrawable(drawable: RefreshDrawable) {
        this.drawable.stop()
        this.drawable = drawable
        indicator.setImageDrawable(drawable)
        if (refreshing) drawable.start()
        setOffset(offset)
    }

    private fun target(): View? = (0 until childCount).map { getChildAt(it) }.firstOrNull { it !== indicator }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        target()?.measure(
            MeasureSpec.makeMeasureSpec(measuredWidth - paddingLeft - paddingRight, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(measuredHeight - paddingTop - paddingBottom, MeasureSpec.EXACTLY)
        )
        val size = MeasureSpec.makeMeasureSpec((40 * density).toInt(), MeasureSpec.EXACTLY)
        indicator.measure(size, size)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        target()?.layout(paddingLeft, paddingTop, width - paddingRight, height - paddingBottom)
        val left = (width - indicator.measuredWidth) / 2
        val top = paddingTop + ((refreshDistance - indicator.measuredHeight) / 2).toInt()
        indicator.layout(left, top, left + indicator.measuredWidth, top + indicator.measuredHeight)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            startY = ev.y
            dragging = false
        }
        if (!isEnabled || refreshing || target()?.canScrollVertically(-1) != false) return false
        if (ev.actionMasked == MotionEvent.ACTION_MOVE && ev.y - startY > touchSlop) dragging = true
        return dragging
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (!isEnabled || refreshing) return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> startY = ev.y
            MotionEvent.ACTION_MOVE -> {
                animator?.cancel()
                setOffset(((ev.y - startY) / 2).coerceIn(0f, refreshDistance))
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dragging = false
                if (ev.actionMasked == MotionEvent.ACTION_UP && offset >= refreshDistance) {
                    setRefreshing(true)
                    listener?.onRefresh()
                } else {
                    animateTo(0f)
                }
            }
        }
        return true
    }

    private fun animateTo(to: Float) {
        animator?.cancel()
        animator = ValueAnimator.ofFloat(offset, to).apply {
            duration = 200
            addUpdateListener { setOffset(it.animatedValue as Float) }
            start()
        }
    }

    private fun setOffset(value: Float) {
        offset = value
        target()?.translationY = value
        drawable.setPercent(value / refreshDistance)
        indicator.visibility = if (value > 0f || refreshing) View.VISIBLE else View.GONE
    }

    /** The default drawable: an arc that grows with the pull and turns while refreshing. */
    private class RingDrawable(density: Float) : RefreshDrawable() {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 3 * density
            color = 0xFF888888.toInt()
        }
        private val oval = RectF()
        private var percent = 0f
        private var angle = 0f
        private var running = false
        private val turn = object : Runnable {
            override fun run() {
                angle = (angle + 12f) % 360f
                invalidateSelf()
                if (running) scheduleSelf(this, SystemClock.uptimeMillis() + 16)
            }
        }

        override fun setPercent(percent: Float) {
            this.percent = percent.coerceIn(0f, 1f)
            invalidateSelf()
        }

        override fun start() {
            if (running) return
            running = true
            scheduleSelf(turn, SystemClock.uptimeMillis() + 16)
        }

        override fun stop() {
            running = false
            unscheduleSelf(turn)
        }

        override fun isRunning() = running

        override fun draw(canvas: Canvas) {
            val inset = paint.strokeWidth
            oval.set(bounds.left + inset, bounds.top + inset, bounds.right - inset, bounds.bottom - inset)
            canvas.drawArc(oval, angle - 90f, if (running) 270f else 300f * percent, false, paint)
        }

        override fun setAlpha(alpha: Int) {
            paint.alpha = alpha
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            paint.colorFilter = colorFilter
        }

        @Suppress("OverridingDeprecatedMember")
        override fun getOpacity() = PixelFormat.TRANSLUCENT
    }

    companion object {
        const val STYLE_RING = 0
    }
}
