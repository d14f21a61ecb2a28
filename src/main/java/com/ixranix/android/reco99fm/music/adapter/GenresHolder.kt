/*
 * Binds one category to a genres_item row: the name, a Glide image with a crossfade, and
 * alpha_container shown when the item is disabled. While the item is a placeholder, a shimmering
 * skeleton replaces the content and taps are ignored. Every view is set on each bind, because a
 * recycled row would otherwise keep the state of the item it showed before.
 */
package com.ixranix.android.reco99fm.music.adapter

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.myMusic.PromotionsCategoriesResponse
import com.facebook.shimmer.ShimmerFrameLayout
import com.zalrafen.infrastructure.view.BaseViewHolder

class GenresHolder(itemView: View, val genreClickListener: GenresAdapter.GenreClickListener) : BaseViewHolder<PromotionsCategoriesResponse>(itemView) {
    override fun bind(item: PromotionsCategoriesResponse, position: Int) {
        itemView.findViewById<TextView>(R.id.genre_name).text = item.nameHe
        // The listener is replaced on every bind, so a recycled row reports the item it currently
        // shows rather than an earlier one.
        itemView.setOnClickListener {
            // Placeholder rows carry no real data, so taps on them are dropped.
            if (!item.isPlaceholder) {
                genreClickListener.onGenreClick(item)
            }
        }
        // alpha_container is visible for disabled items and gone for enabled ones. The click
        // handler does not check isEnabled, so disabled items still fire the callback.
        itemView.findViewById<View>(R.id.alpha_container).visibility =
            if (item.isEnabled) View.GONE else View.VISIBLE

        val image = item.image
        Glide.with(itemView.context)
            .load(image)
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(itemView.findViewById<ImageView>(R.id.genre_image))

        // Loading view
        itemView.findViewById<ImageView>(R.id.skeleton).visibility =
            if (item.isPlaceholder) View.VISIBLE else View.GONE

        itemView.findViewById<RelativeLayout>(R.id.content_container).visibility =
            if (item.isPlaceholder) View.GONE else View.VISIBLE

        // The shimmer is started or stopped on every bind. Without the stop, a recycled row that
        // last showed a placeholder would keep animating over real content.
        if (item.isPlaceholder) {
            itemView.findViewById<ShimmerFrameLayout>(R.id.shimmer_view_container).startShimmer()
        } else {
            itemView.findViewById<ShimmerFrameLayout>(R.id.shimmer_view_container).stopShimmer()
        }
    }
}
