// Stands in for RecyclerViewSkeletonScreen (com.ethanhua.skeleton), which the registry does not serve.
package com.ethanhua.skeleton

import android.graphics.Color
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import com.facebook.shimmer.ShimmerFrameLayout

/**
 * A placeholder list: show() puts an adapter of placeholder rows into the RecyclerView in place of
 * the adapter it has, hide() puts that adapter back.
 */
class RecyclerViewSkeletonScreen private constructor(private val builder: Builder) {
    private val recyclerView = builder.recyclerView
    private var original: RecyclerView.Adapter<*>? = null
    private var showing = false
    private val blockTouches = object : RecyclerView.SimpleOnItemTouchListener() {
        override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent) = true
    }

    fun show() {
        if (showing) return
        showing = true
        // hide() restores whatever adapter the RecyclerView held when show() ran, because this
        // stub's Builder takes no adapter; in the library, hide() sets the adapter given to
        // Builder.adapter().
        original = recyclerView.adapter
        recyclerView.adapter = PlaceholderAdapter(builder)
        if (builder.frozen) recyclerView.addOnItemTouchListener(blockTouches)
    }

    fun hide() {
        if (!showing) return
        showing = false
        recyclerView.removeOnItemTouchListener(blockTouches)
        recyclerView.adapter = original
        original = null
    }

    class Builder(internal val recyclerView: RecyclerView) {
        @LayoutRes
        internal var layout = 0
        internal var shimmer = true
        internal var frozen = true

        /** The row layout of the placeholder; without it, plain grey bars. */
        fun load(@LayoutRes layout: Int) = apply { this.layout = layout }

        fun shimmer(shimmer: Boolean) = apply { this.shimmer = shimmer }

        /** Frozen: the placeholder rows take no touches, so the list can't be scrolled or tapped. */
        fun frozen(frozen: Boolean) = apply { this.frozen = frozen }

        fun show() = RecyclerViewSkeletonScreen(this).apply { show() }
    }

    private class PlaceholderAdapter(private val builder: Builder) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = ROWS

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val density = parent.resources.displayMetrics.density
            var row = if (builder.layout != 0) {
                LayoutInflater.from(parent.context).inflate(builder.layout, parent, false)
            } else {
                View(parent.context).apply {
                    setBackgroundColor(Color.LTGRAY)
                    layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (56 * density).toInt())
                        .apply { setMargins(0, (8 * density).toInt(), 0, 0) }
                }
            }
            if (builder.shimmer) {
                row = ShimmerFrameLayout(parent.context).apply {
                    layoutParams = row.layoutParams
                    addView(row, ViewGroup.LayoutParams(row.layoutParams.width, row.layoutParams.height))
                    startShimmer()
                }
            }
            return object : RecyclerView.ViewHolder(row) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = Unit
    }

    private companion object {
        const val ROWS = 10
    }
}
