/*
 * Builds rows for a list of SubcategoryResponse items: each row inflates category_item and gets a
 * SubCategoryHolder sharing the one click listener given to the adapter. getDataType() reports the
 * item class to the BaseRecyclerAdapter base.
 */
package com.ixranix.android.reco99fm.myMusic

import android.view.LayoutInflater
import android.view.ViewGroup

import com.ixranix.android.reco99fm.R
import com.zalrafen.infrastructure.view.BaseRecyclerAdapter

class SubCategoriesAdapter(val categoryClickListener: SubCategoryClickListener) :
    BaseRecyclerAdapter<SubCategoryHolder, SubcategoryResponse>() {
    interface SubCategoryClickListener {
        fun onSubCategoryClick(category: SubcategoryResponse)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubCategoryHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.category_item, parent, false)
        return SubCategoryHolder(view, categoryClickListener)
    }

    override fun getDataType(): Class<SubcategoryResponse> {
        return SubcategoryResponse::class.java
    }
}
