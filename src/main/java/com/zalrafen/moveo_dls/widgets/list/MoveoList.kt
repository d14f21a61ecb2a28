/*
 * A ConstraintLayout wrapper builds its own RecyclerView from XML attributes, can wrap it in a
 * PullRefreshLayout, and can bind a skeleton screen to it. Construction reads the MoveoCollection
 * attributes first, so the pull-to-refresh flag, the skeleton flag and any empty view are settled
 * before any child is added. setAdapter attaches the adapter and, when an empty view exists, adds
 * it as a child and registers an observer that hides the skeleton and toggles the empty view on
 * the Activity's UI thread. On attach to a window, an adapter that already exists and has no items
 * shows the skeleton. The refresh setters have no effect unless pull-to-refresh was enabled in
 * XML.
 */
package com.zalrafen.moveo_dls.widgets.list

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import androidx.annotation.LayoutRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.baoyz.widget.PullRefreshLayout
import com.baoyz.widget.RefreshDrawable
import com.ethanhua.skeleton.RecyclerViewSkeletonScreen
import com.ethanhua.skeleton.Skeleton
import com.zalrafen.moveo_dls.R

class MoveoList @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Created only outside edit mode; in the layout editor a preview layout is inflated instead
     * and this stays null.
     */
    var list: RecyclerView? = null
        private set
    /**
     * Guards showSkeleton and hideSkeleton so screen is shown or hidden only on a real state
     * change; it is false until buildSkeleton has assigned screen.
     */
    private var skeletonShowing = false
    private var useSkeleton = false
    private var pullToRefresh = false
    private var emptyView: View? = null
    /**
     * Holds -1 when the attribute is absent, and then the skeleton builder keeps the library's
     * default item layout.
     */
    private var skeletonLayout: Int? = null
    private var refreshLayout: PullRefreshLayout? = null
    private var dataInvalidating = false
    private var screen: RecyclerViewSkeletonScreen? = null
    /**
     * Set only when useSkeleton is true; it is configured in init but shows nothing until
     * buildSkeleton calls show on it.
     */
    private var builder: RecyclerViewSkeletonScreen.Builder? = null

    init {
        if (isInEditMode) {
            val inflater =
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            inflater.inflate(R.layout.moveo_list, this, true)
        } else {
            this.list = RecyclerView(context, attrs).apply {
                id = View.generateViewId()
                layoutParams = ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.MATCH_PARENT,
                    ConstraintLayout.LayoutParams.MATCH_PARENT
                )
            }

            // Must run before the branches below, because pullToRefresh and useSkeleton are read
            // from these attributes and decide which views are built.
            getXMLAttributes(attrs)

            if (pullToRefresh) {
                refreshLayout = PullRefreshLayout(context, attrs).apply {
                    layoutParams = ConstraintLayout.LayoutParams(
                        ConstraintLayout.LayoutParams.MATCH_PARENT,
                        ConstraintLayout.LayoutParams.MATCH_PARENT
                    )
                    // With pull-to-refresh on, the list is a child of the refresh layout, and only
                    // the refresh layout is added directly to this view.
                    addView(list)
                    id = View.generateViewId()
                }
                addView(refreshLayout)
            } else {
                addView(list)
            }

            if (useSkeleton) {
                builder = Skeleton.bind(list!!)
                if (skeletonLayout != -1) {
                    builder!!.load(skeletonLayout!!)
                }
                builder!!.shimmer(false).frozen(true)
            }
        }
    }

    /**
     * Returns null unless the skeleton was enabled in XML, so callers can adjust the builder
     * before the view is attached.
     */
    fun getSkeletonBuilder(): RecyclerViewSkeletonScreen.Builder? {
        if (!useSkeleton) {
            return null
        }

        return builder
    }

    /**
     * Unwraps ContextWrapper layers through baseContext until it reaches an Activity; returns null
     * when the chain ends without one, such as with an application context.
     */
    private fun getActivity(): Activity? {
        var context: Context? = context
        while (context is ContextWrapper) {
            if (context is Activity) {
                return context
            }
            context = context.baseContext
        }
        return null
    }

    /**
     * Does nothing when pull-to-refresh is off, because refreshLayout exists only in that case.
     */
    fun setOnRefreshListener(listener: PullRefreshLayout.OnRefreshListener) {
        if (pullToRefresh) {
            refreshLayout!!.setOnRefreshListener(listener)
        }
    }

    fun setRefreshing(value: Boolean) {
        if (pullToRefresh) {
            refreshLayout!!.setRefreshing(value)
        }
    }

    /**
     * When pull-to-refresh is on, style must be non-null because it is forced with !!.
     */
    fun setRefreshStyle(style: Int?) {
        if (pullToRefresh) {
            refreshLayout!!.setRefreshStyle(style!!)
        }
    }

    fun setRefreshDrawable(drawable: RefreshDrawable) {
        if (pullToRefresh) {
            refreshLayout!!.setRefreshDrawable(drawable)
        }
    }

    /**
     * Replaces any previous empty view with a new hidden one; the new view becomes a child only in
     * setAdapter, so this call must come before setAdapter to take effect.
     */
    fun setEmptyLayout(@LayoutRes emptyLayoutID: Int) {
        removeOldEmptyView()

        // Inflating with no parent drops the root's XML layout params, which is why explicit
        // params are set next.
        emptyView = LayoutInflater.from(context).inflate(emptyLayoutID, null)
        emptyView!!.id = View.generateViewId()
        emptyView!!.layoutParams = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.MATCH_PARENT,
            ConstraintLayout.LayoutParams.WRAP_CONTENT
        )

        emptyView!!.visibility = View.GONE
    }

    private fun removeOldEmptyView() {
        if (emptyView != null) {
            removeView(emptyView)
        }
    }

    /**
     * Acts only on an adapter set before attach: zero items shows the skeleton and one or more
     * hides it. With no adapter, nothing changes.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!isInEditMode) {
            val adapter = list!!.adapter
            if (adapter != null) {
                if (adapter.itemCount == 0) {
                    buildSkeleton()
                } else {
                    hideSkeleton()
                }
            }
        }
    }

    /**
     * Each call creates a new screen from the same builder and replaces the old reference.
     */
    private fun buildSkeleton() {
        if (useSkeleton) {
            val builder = getSkeletonBuilder()
            screen = builder!!.show()
            skeletonShowing = true
        }
    }

    private fun getXMLAttributes(attrs: AttributeSet?) {
        val typedArray =
            context.theme.obtainStyledAttributes(attrs, R.styleable.MoveoCollection, 0, 0)
        try {
            pullToRefresh =
                typedArray.getBoolean(R.styleable.MoveoCollection_usePullRefresh, false)
            useSkeleton = typedArray.getBoolean(R.styleable.MoveoCollection_useSkeleton, false)
            skeletonLayout =
                typedArray.getResourceId(R.styleable.MoveoCollection_skeletonLayout, -1)

            val emptyViewLayoutID =
                typedArray.getResourceId(R.styleable.MoveoCollection_emptyStateLayout, -1)
            if (emptyViewLayoutID != -1) {
                emptyView = LayoutInflater.from(context).inflate(emptyViewLayoutID, null)
                emptyView!!.id = View.generateViewId()
                emptyView!!.layoutParams = ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.MATCH_PARENT,
                    ConstraintLayout.LayoutParams.WRAP_CONTENT
                )

                emptyView!!.visibility = View.GONE
            }
        } finally {
            // Recycling in finally returns the typed array even if inflating the empty layout
            // throws.
            typedArray.recycle()
        }
    }

    /**
     * Inserts, removals and whole data-set changes update the empty state.
     */
    private fun createEmptyObserver(): RecyclerView.AdapterDataObserver {
        // Only whole-set changes, inserts and removals are observed; item changes and moves leave
        // the empty state as it was.
        return object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                showEmptyState(isEmpty())
            }

            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                showEmptyState(isEmpty())
            }

            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                showEmptyState(isEmpty())
            }

            /**
             * Reports false when there is no adapter or no empty view, so the empty view is shown
             * only if it exists and the adapter has zero items.
             */
            private fun isEmpty(): Boolean {
                return list!!.adapter != null && emptyView != null &&
                        list!!.adapter!!.itemCount == 0
            }

            /**
             * Every observed notification hides the skeleton, even when the list is not empty;
             * without an Activity, the change is only logged and visibility stays as it was.
             */
            private fun showEmptyState(toShow: Boolean) {
                val activity = getActivity()
                if (activity != null) {
                    activity.runOnUiThread {
                        hideSkeleton()
                        if (toShow) {
                            emptyView!!.visibility = View.VISIBLE
                            if (pullToRefresh) {
                                // Stops the refresh indicator when a change leaves the list empty,
                                // so an empty result does not leave it spinning.
                                refreshLayout!!.setRefreshing(false)
                            }
                        } else {
                            emptyView!!.visibility = View.GONE
                        }
                    }
                } else {
                    Log.d("BaseList", "Data Changed and no Activity")
                }
            }
        }
    }

    /**
     * Requires screen to have been created by buildSkeleton first.
     */
    private fun showSkeleton() {
        if (!skeletonShowing) {
            screen!!.show()
            skeletonShowing = true
        }
    }

    fun hideSkeleton() {
        if (skeletonShowing) {
            screen!!.hide()
            skeletonShowing = false
        }
    }

    /**
     * Each call registers a new observer on the given adapter; observers registered on earlier
     * adapters are not unregistered here.
     */
    fun setAdapter(adapter: RecyclerView.Adapter<*>) {

        // Attach the adapter if the list exists
        if (list != null) {
            list!!.adapter = adapter
        }

        // Observe empty state on adapter changed
        if (emptyView != null) {
            // Removing before adding keeps the empty view a child only once; it is added after the
            // list, so it is drawn above it.
            removeOldEmptyView()
            addView(emptyView)

            val dataObserver = createEmptyObserver()
            list!!.adapter?.registerAdapterDataObserver(dataObserver)
            // The adapter's items as given decide the empty state until its first change.
            dataObserver.onChanged()
        }
    }

    /**
     * Needs the list created in init, so it requires the view to be outside edit mode.
     */
    fun setLayoutManager(manager: RecyclerView.LayoutManager?) {
        list!!.layoutManager = manager
    }

    inner class MoveoBaseListException(message: String) : RuntimeException(message)

}
