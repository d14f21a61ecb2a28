/*
 * Works the same as its parent but with the smaller row layout radio_show_item_lite; the loading
 * layout and holders are unchanged.
 */
package com.ixranix.android.reco99fm.radioShows

import android.view.View
import androidx.recyclerview.widget.DiffUtil
import com.ixranix.android.reco99fm.R

/**
 * Overriding itemClickListener with the constructor value keeps it equal to the listener the
 * parent receives.
 */
class ProgramsPagedAdapterLite(diffCallback: DiffUtil.ItemCallback<ProgramResponse>,override val itemClickListener: ProgramsPagedAdapter.ProgramClickListener) :
        ProgramsPagedAdapter(diffCallback,itemClickListener) {

    override fun getLayoutId(): Int? = R.layout.radio_show_item_lite

    override fun getLoadingLayoutId(): Int? = R.layout.loading_item

    override fun instantiateViewHolder(view: View) = ProgramHolder(view, itemClickListener)

    override fun instantiateLoader(view: View): ProgramHolder {
        return ProgramHolder(view, itemClickListener)
    }

}
