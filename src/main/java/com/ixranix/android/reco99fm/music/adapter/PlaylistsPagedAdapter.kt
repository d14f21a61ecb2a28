/*
 * Paged adapter for playlist cards. The normal and loading layouts are both
 * carousel_item_with_margin, and both kinds of row become PlaylistViewHolder objects that share
 * one click listener. The diff callback, which decides item identity, is handed to
 * BasePagedListAdapter.
 */
package com.ixranix.android.reco99fm.music.adapter

import android.view.View
import androidx.recyclerview.widget.DiffUtil
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.myMusic.PlaylistItemResponse
import com.zalrafen.moveo_dls.paging.BasePagedListAdapter

class PlaylistsPagedAdapter(
    diffCallback: DiffUtil.ItemCallback<PlaylistItemResponse>,
    val playlistClickListener: PlaylistClickListener
) : BasePagedListAdapter<PlaylistItemResponse, PlaylistViewHolder>(diffCallback) {
    override fun getLayoutId(): Int {
        return R.layout.carousel_item_with_margin
    }

    override fun getLoadingLayoutId(): Int {
        return R.layout.carousel_item_with_margin
    }

    override fun instantiateViewHolder(view: View): PlaylistViewHolder {
        return PlaylistViewHolder(
            view,
            playlistClickListener
        )
    }

    override fun instantiateLoader(view: View): PlaylistViewHolder {
        return PlaylistViewHolder(
            view,
            playlistClickListener
        )
    }

    /**
     * Every position reports view type 0, since loading and real rows share the layout and the
     * holder class.
     */
    override fun getItemViewType(pos: Int): Int {
        return 0
    }

    /**
     * Receives the tapped playlist and a transitionView. PlaylistViewHolder fills transitionView
     * with the card's item_image view.
     */
    interface PlaylistClickListener {

        fun onPlaylistClick(itemResponse: PlaylistItemResponse, transitionView: View)
    }
}
