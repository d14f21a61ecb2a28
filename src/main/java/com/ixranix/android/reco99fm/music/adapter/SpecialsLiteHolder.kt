/*
 * Binds one specials_lite_item row. nameHe and description fill title and subtitle, a tap passes
 * the item to the listener, an overlay view is toggled by isEnabled, and Glide center-crops the
 * image with rounded corners.
 */
package com.ixranix.android.reco99fm.music.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.myMusic.PromotionsCategoriesResponse
import com.zalrafen.infrastructure.view.BaseViewHolder

class SpecialsLiteHolder(itemView: View, private val listener: SpecialsAdapterLite.SpecialsLiteClickListener) :
    BaseViewHolder<PromotionsCategoriesResponse>(itemView) {
    override fun bind(t: PromotionsCategoriesResponse, position: Int) {
        itemView.findViewById<TextView>(R.id.title).text = t.nameHe
        itemView.findViewById<TextView>(R.id.subtitle).text = t.description
        itemView.setOnClickListener {
            listener.onSpecialClick(t)
        }
        // alpha_container shows only when isEnabled is false. Both branches set the visibility,
        // because a recycled row would otherwise keep the previous item's overlay state.
        itemView.findViewById<View>(R.id.alpha_container).visibility = if (t.isEnabled) View.GONE else View.VISIBLE
        // CenterCrop runs before RoundedCorners(8), so the image is first cropped to fill the view
        // and then gets corners with an 8-pixel radius.
        Glide.with(itemView.context).load(t.image).transform(CenterCrop(), RoundedCorners(8))
            .into(itemView.findViewById<ImageView>(R.id.item_image))
    }
}
