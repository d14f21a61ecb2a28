/*
 * Binds nothing: the view keeps its inflated content whatever show or position it is given.
 */
package com.ixranix.android.reco99fm.tickets

import android.view.View
import com.zalrafen.moveo_dls.paging.BasePagedListAdapter

class ShowViewHolder(view: View): BasePagedListAdapter.ViewHolder<ShowResponse>(view) {

    override fun bind(data: ShowResponse?, position: Int) {
    }

}
