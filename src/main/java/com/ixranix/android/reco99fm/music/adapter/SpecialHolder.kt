/*
 * Fills one special_item row from a PromotionsCategoriesResponse. The English name and the
 * description go into the two text views, a tap on the row goes to the adapter's
 * SpecialClickListener, and Glide loads the image URL with a cross-fade.
 */
package com.ixranix.android.reco99fm.music.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.myMusic.PromotionsCategoriesResponse
import com.zalrafen.infrastructure.view.BaseViewHolder

class SpecialHolder(itemView: View, val specialClickListener: SpecialsAdapter.SpecialClickListener) : BaseViewHolder<PromotionsCategoriesResponse>(itemView) {


    override fun bind(t: PromotionsCategoriesResponse, position: Int) {

        itemView.findViewById<TextView>(R.id.special_title).text = t.nameEn
        itemView.findViewById<TextView>(R.id.special_description).text = t.description

        // Set again on every bind, so a recycled row reports the item it now shows, not the one it
        // held before.
        itemView.setOnClickListener { specialClickListener.onSpecialClick(t) }

        Glide.with(itemView.context).load(t.image).transition(DrawableTransitionOptions.withCrossFade()).into(itemView.findViewById<ImageView>(R.id.special_image))

    }


}
