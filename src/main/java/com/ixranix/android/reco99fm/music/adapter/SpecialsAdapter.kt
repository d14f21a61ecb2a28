/*
 * Adapter for specials rows. Each view holder gets a freshly inflated special_item view and the
 * listener given to the adapter, and SpecialHolder calls that listener on row taps; getDataType
 * reports PromotionsCategoriesResponse to BaseRecyclerAdapter.
 */
package com.ixranix.android.reco99fm.music.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.myMusic.PromotionsCategoriesResponse
import com.zalrafen.infrastructure.view.BaseRecyclerAdapter

class SpecialsAdapter(val specialClickListener: SpecialClickListener) : BaseRecyclerAdapter<SpecialHolder, PromotionsCategoriesResponse>() {

    interface SpecialClickListener {
        fun onSpecialClick(t: PromotionsCategoriesResponse)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SpecialHolder {
        // attachToRoot is false because the RecyclerView adds the row to the parent itself.
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.special_item, parent, false)
        return SpecialHolder(view, specialClickListener)
    }

    override fun getDataType(): Class<PromotionsCategoriesResponse> {
        return PromotionsCategoriesResponse::class.java
    }


}
