/*
 * Paged adapter that draws show locations in two row layouts. getItemViewType marks an item as a
 * city row when its name has no characters and as a venue row otherwise. onCreateViewHolder
 * inflates the matching layout, and view type 1 inflates the loading row. Every holder gets the
 * activity's ShowClickListener.
 */
package com.ixranix.android.reco99fm.tickets

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import com.ixranix.android.reco99fm.R
import com.zalrafen.moveo_dls.paging.BasePagedListAdapter

class ShowsLocationsAdapter(
    diffCallback: DiffUtil.ItemCallback<ShowLocationResponse>,
    val showClickListener: ShowsLocationsActivity.ShowClickListener
) :
    BasePagedListAdapter<ShowLocationResponse, ShowLocationHolder>(diffCallback) {

    /**
     * Kept distinct from view type 1, which onCreateViewHolder treats as the loading row.
     */
    val VIEW_TYPE_ITEM_CITY = 10
    val VIEW_TYPE_ITEM_VENUE = 11

    override fun getLayoutId() = -1

    override fun getLoadingLayoutId() = R.layout.loading_item

    override fun instantiateViewHolder(view: View) = ShowLocationHolder(view, showClickListener)

    override fun instantiateLoader(view: View) = ShowLocationHolder(view, showClickListener)

    override fun onBindViewHolder(holder: ShowLocationHolder, position: Int) {
        // Only city and venue rows are bound; any other type, such as the loading row, keeps its
        // inflated content.
        if (getItemViewType(position) == VIEW_TYPE_ITEM_CITY || getItemViewType(position) == VIEW_TYPE_ITEM_VENUE) {
            holder.bind(getItem(position), position)
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ShowLocationHolder {
        val inflater = LayoutInflater.from(viewGroup.context)
        when {
            viewType == VIEW_TYPE_ITEM_CITY -> {
                val view = inflater.inflate(R.layout.row_place_city, viewGroup, false)
                return instantiateViewHolder(view)
            }
            viewType == VIEW_TYPE_ITEM_VENUE -> {
                val view = inflater.inflate(R.layout.row_place_address, viewGroup, false)
                return instantiateViewHolder(view)
            }
            // loading row
            viewType == 1 -> {
                val view = inflater.inflate(loadingLayoutId!!, viewGroup, false)
                return instantiateLoader(view)
            }
            else -> throw IllegalArgumentException("unknown view type \$viewType")
        }
    }

    /**
     * For example, an item whose name has no characters gives 10 (city), and any other name gives
     * 11 (venue).
     */
    override fun getItemViewType(position: Int): Int {
        val location = getItem(position)!!
        if (location.getName().isEmpty()) {
            return VIEW_TYPE_ITEM_CITY
        } else {
            return VIEW_TYPE_ITEM_VENUE
        }
    }

}
