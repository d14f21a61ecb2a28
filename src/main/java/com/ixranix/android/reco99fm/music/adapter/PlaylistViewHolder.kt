/*
 * Binds a playlist card: the name, a Glide image with a placeholder and crossfade, and a
 * new_playlist badge shown only when isNew is true. Taps pass the item together with its
 * item_image view to the PlaylistClickListener.
 */
package com.ixranix.android.reco99fm.music.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.myMusic.PlaylistItemResponse
import com.zalrafen.moveo_dls.paging.BasePagedListAdapter

class PlaylistViewHolder(
    itemView: View,
    val playlistClickListener: PlaylistsPagedAdapter.PlaylistClickListener
) : BasePagedListAdapter.ViewHolder<PlaylistItemResponse>(itemView) {
    override fun bind(item: PlaylistItemResponse, position: Int) {
        itemView.findViewById<TextView>(R.id.item_name).text = item.name
        val image = item.imageMobile
        Glide.with(itemView.context)
            .load(image)
            .placeholder(R.drawable.playlist_placeholder)
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(itemView.findViewById<ImageView>(R.id.item_image))

        itemView.findViewById<ImageView>(R.id.new_playlist).visibility =
            if (item.isNew) View.VISIBLE else View.GONE

        // The item_image view is looked up at click time in the row currently bound. It is passed
        // as transitionView together with the item captured by this bind.
        itemView.setOnClickListener {
            playlistClickListener.onPlaylistClick(item, itemView.findViewById<ImageView>(R.id.item_image))
        }
    }
}
