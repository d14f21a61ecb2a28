/*
 * Shows a paged list of shows with one view type, inflating more_show_item or show_item depending
 * on isMoreShows. Loading rows always use show_item, and both real and loading rows become
 * ShowHolder objects sharing the same click listener.
 */
package com.ixranix.android.reco99fm.tickets

import android.view.View
import androidx.recyclerview.widget.DiffUtil
import com.ixranix.android.reco99fm.R
import com.zalrafen.moveo_dls.paging.BasePagedListAdapter

class ShowsAdapter(val isMoreShows: Boolean, callback: DiffUtil.ItemCallback<ShowResponse>,
                   val showClickListener: UpcomingShowsFragment.ShowClickListener) : BasePagedListAdapter<ShowResponse, ShowHolder>(callback) {

    override fun getItemViewType(position: Int): Int {
        return 0
    }

    override fun getLayoutId(): Int? {
        return if (isMoreShows) R.layout.more_show_item else R.layout.show_item
    }

    override fun getLoadingLayoutId(): Int? {
        return R.layout.show_item
    }

    override fun instantiateViewHolder(view: View): ShowHolder {
        return ShowHolder(view, showClickListener)
    }

    override fun instantiateLoader(view: View): ShowHolder {
        return  ShowHolder(view, showClickListener)
    }
}
