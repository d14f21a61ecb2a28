/*
 * Binds the same special_item layout as SpecialHolder, but for the paged list. It shows nameEn and
 * description, loads the image with a cross-fade and sends taps through onGenreClick to a
 * GenresAdapter.GenreClickListener, so a special tapped in the paged list reaches the genre
 * callback.
 */
package com.ixranix.android.reco99fm.music.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.myMusic.PromotionsCategoriesResponse
import com.zalrafen.moveo_dls.paging.BasePagedListAdapter

class SpecialPagedHolder(itemView: View, val specialClickListener: GenresAdapter.GenreClickListener) : BasePagedListAdapter.ViewHolder<PromotionsCategoriesResponse>(itemView) {

    override fun bind(data: PromotionsCategoriesResponse, position: Int) {
        itemView.findViewById<TextView>(R.id.special_title).text = data.nameEn
        itemView.findViewById<TextView>(R.id.special_description).text = data.description
        // The listener is replaced on every bind, which keeps a recycled view tied to the data it
        // currently displays.
        itemView.setOnClickListener { specialClickListener.onGenreClick(data) }
        Glide.with(itemView.context).load(data.image).transition(DrawableTransitionOptions.withCrossFade()).into(itemView.findViewById<ImageView>(R.id.special_image))
    }

}
