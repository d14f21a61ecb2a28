/*
 * Inflates popular_show_item without attaching it to the parent, since RecyclerView attaches it.
 * Each holder gets the adapter's single UpcomingShowsFragment click listener, and getDataType
 * reports ShowResponse to the base adapter.
 */
package com.ixranix.android.reco99fm.tickets

import android.view.LayoutInflater
import android.view.ViewGroup

import com.ixranix.android.reco99fm.R
import com.zalrafen.infrastructure.view.BaseRecyclerAdapter

class PopularShowsAdapter(val showClickListener: UpcomingShowsFragment.ShowClickListener) : BaseRecyclerAdapter<PopularShowViewHolder, ShowResponse>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PopularShowViewHolder {
        return PopularShowViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.popular_show_item, parent, false), showClickListener)
    }

    override fun getDataType(): Class<ShowResponse> {
        return ShowResponse::class.java
    }

}
