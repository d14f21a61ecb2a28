/*
 * Fills one category_item row from a SubcategoryResponse each time it is bound: title, a
 * Glide-loaded image with a crossfade, card colour and opacity from isEnabled, and a click handler
 * that passes the item to the listener supplied by SubCategoriesAdapter. Every view it touches is
 * set on each bind, so a recycled row keeps nothing from its last item. Binding ends by stopping
 * and hiding the shimmer placeholder.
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

class SubCategoryHolder(
    itemView: View,
    val categoryClickListener: SubCategoriesAdapter.SubCategoryClickListener
) :
    BaseViewHolder<SubcategoryResponse>(itemView) {

    override fun bind(t: SubcategoryResponse, position: Int) {
        itemView.findViewById<TextView>(R.id.category_name).text = t.title
        // With an empty image the image view is cleared, so a recycled row does not show the
        // previous item's picture.
        if (t.image.isNotEmpty()) {
            Glide.with(itemView.context)
                .load(t.image)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(itemView.findViewById<ImageView>(R.id.category_image))
        } else {
            Glide.with(itemView.context).clear(itemView.findViewById<ImageView>(R.id.category_image))
        }
        // A disabled item (isEnabled false) gets menu_grey_40 and alpha 0.4f, while an enabled one
        // gets menu_grey and alpha 1f; both still receive the click listener below.
        itemView.findViewById<CardView>(R.id.card_content_container)
                .setCardBackgroundColor(ContextCompat.getColor(
                itemView.context,
                if (t.isEnabled)R.color.menu_grey else R.color.menu_grey_40))
        itemView.findViewById<CardView>(R.id.card_content_container).alpha =  if (t.isEnabled)1f else 0.4f

        itemView.setOnClickListener {
            categoryClickListener.onSubCategoryClick(t)
        }

        itemView.findViewById<ShimmerFrameLayout>(R.id.shimmer_view_container).stopShimmer()
        itemView.findViewById<ShimmerFrameLayout>(R.id.shimmer_view_container).visibility = View.GONE
    }
}
