package com.ixranix.android.reco99fm.tickets

import android.view.View
import android.widget.TextView
import com.ixranix.android.reco99fm.R
import com.zalrafen.moveo_dls.paging.BasePagedListAdapter

class ShowLocationHolder(val view: View, val showClickListener: ShowsLocationsActivity.ShowClickListener): BasePagedListAdapter.ViewHolder<ShowLocationResponse>(view) {
    val place = view.findViewById<TextView>(R.id.tv_place)
    val city = view.findViewById<TextView>(R.id.city)

    public override fun bind(data: ShowLocationResponse?, position: Int) {
        // Throws if data is null. When no name exists in either language the city is shown
        // instead; otherwise the name, Hebrew when there is one.
        place.text = if (data!!.getName().isEmpty()) data.getCity() else data.getName()
        // The city view is looked up by id and may be absent from the layout, hence the safe call.
        city?.text = data.getCity()
        view.setOnClickListener { showClickListener.onShowClick(data) }
    }

}
