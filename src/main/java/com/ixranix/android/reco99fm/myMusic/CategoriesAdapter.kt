/*
 * Recycler adapter for one-track categories. Every row inflates the category item layout and
 * shares the click listener passed in at construction.
 */
package com.ixranix.android.reco99fm.myMusic

import android.view.LayoutInflater
import android.view.ViewGroup

import com.ixranix.android.reco99fm.R
import com.zalrafen.infrastructure.view.BaseRecyclerAdapter

class CategoriesAdapter(val categoryClickListener: CategoryClickListener) :
    BaseRecyclerAdapter<CategoryHolder, OneTrackCategoryResponse>() {

    override fun getDataType(): Class<OneTrackCategoryResponse> = OneTrackCategoryResponse::class.java
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryHolder =
        CategoryHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.category_item, parent, false),
            categoryClickListener
        )


    /**
     * Receives the bound category; holders never call it for placeholder categories.
     */
    interface CategoryClickListener {
        fun onCategoryClick(category: OneTrackCategoryResponse)
    }
}
