/*
 * Binds one carousel item into its row: the name text, an image loaded with a placeholder and a
 * cross-fade, and a click handler that passes the item and its image view up through the
 * interactor. Placeholder items show a shimmering skeleton instead of the content.
 */
package com.ixranix.android.reco99fm.myMusic

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.ixranix.android.reco99fm.R
import com.facebook.shimmer.ShimmerFrameLayout
import com.zalrafen.infrastructure.view.BaseViewHolder

class CarouselHolder(itemView: View, val itemClickInteractor: CarouselAdapter.ItemClickInteractor?) :
    BaseViewHolder<CarouselItem>(itemView)  {



    override fun bind(t: CarouselItem, position: Int) {
        itemView.findViewById<TextView>(R.id.item_name).text = t.name
        Glide.with(itemView.context)
            .load(t.image)
            .placeholder(R.drawable.playlist_placeholder)
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(itemView.findViewById<ImageView>(R.id.item_image))
        // The listener is set again on every bind, so a recycled view reports the item it
        // currently shows. A null interactor makes taps do nothing.
        itemView.findViewById<RelativeLayout>(R.id.content_container)
            .setOnClickListener {
                itemClickInteractor?.onItemInteract(t,itemView.findViewById<ImageView>(R.id.item_image))

            }
        // The new badge shows only for a real item marked as new; placeholders never show it.
        itemView.findViewById<ImageView>(R.id.new_playlist).visibility = if (t.isPlaceholder.not() &&t.isNew) View.VISIBLE else View.GONE
        itemView.findViewById<ImageView>(R.id.skeleton).visibility = if (t.isPlaceholder) View.VISIBLE else View.GONE
        itemView.findViewById<RelativeLayout>(R.id.content_container).visibility = if (t.isPlaceholder) View.GONE else View.VISIBLE

        // The shimmer is stopped explicitly so that a recycled row that switches from skeleton to
        // content stops animating.
        if (t.isPlaceholder) {
            itemView.findViewById<ShimmerFrameLayout>(R.id.shimmer_view_container).startShimmer()
        } else {
            itemView.findViewById<ShimmerFrameLayout>(R.id.shimmer_view_container).stopShimmer()
        }

    }
}
