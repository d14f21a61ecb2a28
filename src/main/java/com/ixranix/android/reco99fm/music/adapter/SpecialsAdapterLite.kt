/*
 * Has the same shape as SpecialsAdapter but inflates specials_lite_item and builds a
 * SpecialsLiteHolder. That holder shows the Hebrew name, reveals alpha_container for items that
 * are not enabled and reports taps to SpecialsLiteClickListener.
 */
package com.ixranix.android.reco99fm.music.adapter

import android.view.LayoutInflater
import android.view.ViewGroup

import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.myMusic.PromotionsCategoriesResponse
import com.zalrafen.infrastructure.view.BaseRecyclerAdapter

class SpecialsAdapterLite(val listener: SpecialsLiteClickListener) : BaseRecyclerAdapter<SpecialsLiteHolder, PromotionsCategoriesResponse>() {

    /**
     * Separate from SpecialsAdapter.SpecialClickListener, so a caller implements this one to
     * receive taps from the lite rows.
     */
    interface SpecialsLiteClickListener {
        fun onSpecialClick(t: PromotionsCategoriesResponse)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SpecialsLiteHolder {
        return SpecialsLiteHolder(LayoutInflater.from(parent.context).inflate(R.layout.specials_lite_item, parent, false), listener)
    }

    override fun getDataType(): Class<PromotionsCategoriesResponse> {
        return PromotionsCategoriesResponse::class.java
    }

}
