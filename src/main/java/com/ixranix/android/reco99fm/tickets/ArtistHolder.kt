/*
 * Binds an ArtistResponse to a list row, showing its name and sending clicks to the listener.
 */
package com.ixranix.android.reco99fm.tickets

import android.view.View
import android.widget.TextView
import com.ixranix.android.reco99fm.R
import com.zalrafen.moveo_dls.paging.BasePagedListAdapter

class ArtistHolder(val view: View, val showClickListener: ArtistsActivity.ShowClickListener) : BasePagedListAdapter.ViewHolder<ArtistResponse>(view) {
    override fun bind(data: ArtistResponse?, position: Int) {
        // A null item leaves the text null.
        view.findViewById<TextView>(R.id.tv_artist).text = data?.name
        // The click hands the item bound here to the listener.
        view.setOnClickListener { showClickListener.onShowClick(data!!)}
    }
}
