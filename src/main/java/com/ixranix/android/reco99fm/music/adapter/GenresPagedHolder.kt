/*
 * Paged counterpart of GenresHolder. It binds a category's name and image, and shows a shimmering
 * skeleton for placeholders and the content otherwise. Unlike GenresHolder, it forwards every
 * click, including on placeholders. It also always hides alpha_container instead of following
 * isEnabled.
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
import com.zalrafen.moveo_dls.paging.BasePagedListAdapter

class GenresPagedHolder(
    itemView: View,
    val genreClickListener: GenresAdapter.GenreClickListener
) : BasePagedListAdapter.ViewHolder<PromotionsCategoriesResponse>(itemView) {
    override fun bind(item: PromotionsCategoriesResponse, position: Int) {
        itemView.findViewById<TextView>(R.id.genre_name).text = item.nameHe
        // There is no placeholder check here, so tapping a loading row still calls onGenreClick
        // with the placeholder item.
        itemView.setOnClickListener {
            genreClickListener.onGenreClick(item)
        }
        // On every bind, image and name are reset to full opacity and alpha_container is hidden,
        // whatever isEnabled holds. This way a recycled view never keeps an earlier opacity.
        itemView.findViewById<ImageView>(R.id.genre_image).alpha = 1f
        itemView.findViewById<TextView>(R.id.genre_name).alpha = 1f
        itemView.findViewById<View>(R.id.alpha_container).visibility = View.GONE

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

        // Shimmer state follows isPlaceholder on every bind, so a recycled row stops animating
        // once real data is bound into it.
        if (item.isPlaceholder) {
            itemView.findViewById<ShimmerFrameLayout>(R.id.shimmer_view_container).startShimmer()
        } else {
            itemView.findViewById<ShimmerFrameLayout>(R.id.shimmer_view_container).stopShimmer()
        }
    }
}
