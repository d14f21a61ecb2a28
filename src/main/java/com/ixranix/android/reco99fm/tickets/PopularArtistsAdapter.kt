/*
 * Inflates row_artist without attaching it to the parent, since RecyclerView attaches it. Every
 * holder shares the adapter's single click listener, and getDataType reports ArtistResponse to the
 * base adapter.
 */
package com.ixranix.android.reco99fm.tickets

import android.view.LayoutInflater
import android.view.ViewGroup

import com.ixranix.android.reco99fm.R
import com.zalrafen.infrastructure.view.BaseRecyclerAdapter

class PopularArtistsAdapter(val showClickListener: ArtistsActivity.ShowClickListener) : BaseRecyclerAdapter<PopularArtistHolder, ArtistResponse>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PopularArtistHolder {
        return PopularArtistHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_artist, parent, false), showClickListener)
    }

    override fun getDataType(): Class<ArtistResponse> {
        return ArtistResponse::class.java
    }

}
