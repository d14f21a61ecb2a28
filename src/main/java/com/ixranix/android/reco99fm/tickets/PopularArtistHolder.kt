/*
 * Row that shows an artist's name and passes row clicks to the ArtistsActivity listener.
 */
package com.ixranix.android.reco99fm.tickets

import android.view.View
import android.widget.TextView

import com.ixranix.android.reco99fm.R
import com.zalrafen.infrastructure.view.BaseViewHolder

class PopularArtistHolder(val view: View, val showClickListener: ArtistsActivity.ShowClickListener) : BaseViewHolder<ArtistResponse>(view) {
    override fun bind(data: ArtistResponse?, position: Int) {
        view.findViewById<TextView>(R.id.tv_artist).text = data?.name
        view.setOnClickListener {
            // Clicking assumes bind received a non-null artist; a null one throws here.
            showClickListener.onShowClick(data!!)
        }
    }

}
