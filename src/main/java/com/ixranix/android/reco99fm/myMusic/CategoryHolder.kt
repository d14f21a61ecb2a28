/*
 * Binds a one-track category into its card: title, image, enabled styling, click handling and a
 * placeholder skeleton. Views are looked up by id on every bind. Each visual state is set in both
 * branches, so recycled rows never keep the previous item's look.
 */
package com.ixranix.android.reco99fm.myMusic

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.ixranix.android.reco99fm.R
import com.facebook.shimmer.ShimmerFrameLayout
import com.zalrafen.infrastructure.view.BaseViewHolder

class CategoryHolder(itemView: View, val categoryClickListener: CategoriesAdapter.CategoryClickListener) :
    BaseViewHolder<OneTrackCategoryResponse>(itemView) {

    override fun bind(t: OneTrackCategoryResponse, position: Int) {
        itemView.findViewById<TextView>(R.id.category_name).apply {
            text = t.title
        }
        // With an empty image the image view is cleared, so a recycled view does not keep the
        // previous image.
        if (t.image.isNotEmpty()) {
            Glide.with(itemView.context)
                .load(t.image)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(itemView.findViewById<ImageView>(R.id.category_image))
        } else {
            Glide.with(itemView.context).clear(itemView.findViewById<ImageView>(R.id.category_image))
        }
        // Disabled categories get the lighter grey background and 0.4 alpha, while enabled ones
        // stay fully opaque. Disabled categories still receive clicks.
        itemView.findViewById<CardView>(R.id.card_content_container).setCardBackgroundColor(ContextCompat.getColor(itemView.context, if (t.isEnabled) R.color.menu_grey else R.color.menu_grey_40))
        itemView.findViewById<CardView>(R.id.card_content_container).alpha = if (t.isEnabled) 1f else 0.4f

        // Clicks on placeholders are dropped here, so the listener only ever sees real categories.
        itemView.setOnClickListener {
            if (!t.isPlaceholder) {
                categoryClickListener.onCategoryClick(t)
            }
        }

        itemView.findViewById<ImageView>(R.id.skeleton).visibility = if (t.isPlaceholder) View.VISIBLE else View.GONE
        itemView.findViewById<CardView>(R.id.card_content_container).visibility = if (t.isPlaceholder) View.GONE else View.VISIBLE

        // The shimmer runs only while the skeleton is visible, and it is stopped explicitly when a
        // recycled view switches to real content.
        if (t.isPlaceholder) {
            itemView.findViewById<ShimmerFrameLayout>(R.id.shimmer_view_container).startShimmer()
        } else {
            itemView.findViewById<ShimmerFrameLayout>(R.id.shimmer_view_container).stopShimmer()
        }
    }
}
