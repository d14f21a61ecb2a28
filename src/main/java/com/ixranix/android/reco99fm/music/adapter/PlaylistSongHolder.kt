/*
 * Binds one playlist song row: the song and artist names, a rounded-corner Glide image with a
 * placeholder drawable, and text colours that mark the currently playing song. The item may be
 * null. In that case both texts are set to null, the image load gets a null model, and the row
 * uses the not-playing colours.
 */
package com.ixranix.android.reco99fm.music.adapter

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.general.utils.Utils
import com.ixranix.android.reco99fm.myMusic.PlaylistSongItemResponse
import com.zalrafen.infrastructure.view.BaseViewHolder

class PlaylistSongHolder(itemView: View) :
    BaseViewHolder<PlaylistSongItemResponse>(itemView) {
    /**
     * Both colours are resolved once, when the holder is built, and reused on every bind.
     */
    val turquoise: Int = ContextCompat.getColor(itemView.context, R.color.turquoise)
    val white50: Int = ContextCompat.getColor(itemView.context, R.color.white_op_50)

    override fun bind(item: PlaylistSongItemResponse?, position: Int) {
        itemView.findViewById<TextView>(R.id.playlist_name).text = item?.songName
        itemView.findViewById<TextView>(R.id.song_artist).text = item?.artistName

        val image = item?.bigImage
        // The corner radius passed to RoundedCorners comes from Utils.dpToPx with 5f and the row's
        // context.
        val radius = Utils.dpToPx(itemView.context, 5f)
        Glide.with(itemView.context)
            .load(image)
            .transition(DrawableTransitionOptions.withCrossFade())
            .transform(RoundedCorners(radius))
            .placeholder(R.drawable.song_playlist_placeholder)
            .into(itemView.findViewById<ImageView>(R.id.song_item_image))

        // The comparison with true treats a null item or a null flag as not playing. Such rows get
        // a white name and white_op_50 artist text, while the playing song shows both in
        // turquoise.
        itemView.findViewById<TextView>(R.id.playlist_name).setTextColor(
            if (item?.isCurrentlyPlaying == true) turquoise
            else Color.WHITE
        )
        itemView.findViewById<TextView>(R.id.song_artist).setTextColor(
            if (item?.isCurrentlyPlaying == true) turquoise
            else white50
        )

        // The empty listener makes the row clickable, but a tap triggers no action.
        itemView.setOnClickListener {
        }
    }
}
