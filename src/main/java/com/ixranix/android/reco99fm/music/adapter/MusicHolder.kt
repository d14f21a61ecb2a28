/*
 * Binds a subcategory row: the title, a Glide-loaded icon, and alpha_container shown for disabled
 * items. Taps go to the listener through a one-second debounce that each holder keeps for itself.
 */
package com.ixranix.android.reco99fm.music.adapter

import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.myMusic.SubcategoryResponse
import com.zalrafen.infrastructure.view.BaseViewHolder

class MusicHolder(itemView: View, private val genreClickListener: MusicAdapter.MusicClickListener) :
    BaseViewHolder<SubcategoryResponse>(itemView) {
    /**
     * This starts at construction time, so a tap within 1000 ms of the holder being created is
     * swallowed. The value survives rebinds, so the debounce also spans different items shown by
     * the same recycled row.
     */
    private var mLastClickTime: Long = System.currentTimeMillis()
    private val CLICK_TIME_INTERVAL: Long = 1000
    override fun bind(item: SubcategoryResponse, position: Int) {
        itemView.findViewById<TextView>(R.id.music_name).text = item.title
        itemView.setOnClickListener {

            val currentClickTime: Long = System.currentTimeMillis()
            val elapsedTime: Long = currentClickTime - mLastClickTime
            // Example: the last accepted tap was at 10000 ms and a new tap comes at 10600 ms. 600
            // < 1000, so the tap is dropped and mLastClickTime stays at 10000.
            if (elapsedTime < CLICK_TIME_INTERVAL) {
                Log.d(javaClass.simpleName, "swallow click")
                return@setOnClickListener
            }
            mLastClickTime = currentClickTime
                genreClickListener.onMusicClick(item)
        }

        itemView.findViewById<View>(R.id.alpha_container).visibility =
            if (item.isEnabled) View.GONE else View.VISIBLE

        val image = item.image
        Glide.with(itemView.context)
            .load(image)
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(itemView.findViewById<ImageView>(R.id.music_icon))


    }
}
