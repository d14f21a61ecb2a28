/*
 * Turns ProgramResponse items into rows for the paged base adapter. It supplies the row and
 * loading layouts and builds a ProgramHolder for each row. Content rows and loading rows both
 * receive the same click listener.
 */
package com.ixranix.android.reco99fm.radioShows

import android.view.View
import androidx.recyclerview.widget.DiffUtil
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.liveradio.TalAviadMediaContent
import com.zalrafen.moveo_dls.paging.BasePagedListAdapter

open class ProgramsPagedAdapter(diffCallback: DiffUtil.ItemCallback<ProgramResponse>,open val itemClickListener: ProgramClickListener) :
        BasePagedListAdapter<ProgramResponse, ProgramHolder>(diffCallback) {
    override fun getLayoutId(): Int? = R.layout.radio_show_item

    override fun getLoadingLayoutId(): Int? = R.layout.loading_item

    /**
     * Every position reports VIEW_TYPE_ITEM.
     */
    override fun getItemViewType(position: Int) = VIEW_TYPE_ITEM

    override fun instantiateViewHolder(view: View) = ProgramHolder(view, itemClickListener)

    override fun instantiateLoader(view: View): ProgramHolder {
        return ProgramHolder(view, itemClickListener)
    }

    /**
     * Implemented by the list fragments: one callback for a row tap and one for a download
     * request.
     */
    interface ProgramClickListener {
        fun onProgramClick(programResponse: ProgramResponse)
        fun onProgramDownload(talAviadMediaContent: TalAviadMediaContent)
    }

}
