// Stands in for Skeleton (com.ethanhua.skeleton), which the registry does not serve.
package com.ethanhua.skeleton

import androidx.recyclerview.widget.RecyclerView

/**
 * Only lists here; the library's Skeleton also binds plain views.
 */
object Skeleton {
    @JvmStatic
    fun bind(recyclerView: RecyclerView) = RecyclerViewSkeletonScreen.Builder(recyclerView)
}
