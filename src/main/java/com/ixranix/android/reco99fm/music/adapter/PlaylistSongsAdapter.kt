/*
 * Creates PlaylistSongHolder rows from playlist_song_item for PlaylistSongItemResponse data. The
 * holder receives no listener, so this adapter reports no song taps.
 */
package com.ixranix.android.reco99fm.music.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.myMusic.PlaylistSongItemResponse
import com.zalrafen.infrastructure.view.BaseRecyclerAdapter

class PlaylistSongsAdapter :
    BaseRecyclerAdapter<PlaylistSongHolder, PlaylistSongItemResponse>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlaylistSongHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.playlist_song_item, parent, false)
        return PlaylistSongHolder(view)
    }

    /**
     * Returns the element class that matches the adapter's second type parameter.
     */
    override fun getDataType(): Class<PlaylistSongItemResponse> {
        return PlaylistSongItemResponse::class.java
    }
}
