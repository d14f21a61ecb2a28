/*
 * Binds paged ArtistResponse items to row_artist rows through ArtistHolder, with the given
 * DiffUtil callback comparing items between lists. Regular and loading holders both get the same
 * click listener, so taps on any row are reported through it.
 */
package com.ixranix.android.reco99fm.tickets

import android.view.View
import androidx.recyclerview.widget.DiffUtil
import com.ixranix.android.reco99fm.R
import com.zalrafen.moveo_dls.paging.BasePagedListAdapter

class ArtistsAdapter(diffCallback: DiffUtil.ItemCallback<ArtistResponse>,
                     val showClickListener: ArtistsActivity.ShowClickListener)
    : BasePagedListAdapter<ArtistResponse, ArtistHolder>(diffCallback) {

    override fun getLayoutId(): Int? {
        return R.layout.row_artist
    }

    override fun getLoadingLayoutId(): Int? {
        return R.layout.loading_item
    }

    override fun instantiateViewHolder(view: View): ArtistHolder {
        return ArtistHolder(view, showClickListener)
    }

    override fun instantiateLoader(view: View): ArtistHolder {
        return ArtistHolder(view, showClickListener)
    }

    override fun getItemViewType(position: Int): Int {
        return 0
    }
}
