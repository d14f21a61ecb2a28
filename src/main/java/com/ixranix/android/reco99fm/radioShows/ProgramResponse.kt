package com.ixranix.android.reco99fm.radioShows

import android.content.Context
import androidx.recyclerview.widget.DiffUtil
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.liveradio.MediaContent
import com.ixranix.android.reco99fm.liveradio.TalAviadMediaContent
import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * This class will hold the data related to the list items of the programs list
 */
class ProgramResponse {

    @SerializedName("_id")
    var id: String? = null
    var image_url: String? = null
    var mobile_image_url: String? = null
    var name: String? = null
    var description: String? = null
    var url: String? = null
    var credit: String? = null
    var insertDate: Date? = null
    var downloadUrl: String = ""
    var originalId: String? = null


    /**
     * A category of the new morning show picks the morning show title, any other value the
     * alternative title; the default is its selected-parts category.
     */
    fun getMediaContent(context: Context, category: String = NewMorningShowFragment.SELECTED_PARTS_ID): TalAviadMediaContent {
        // A null url becomes "", and the http download host prefix is rewritten to the https host,
        // leaving other URLs unchanged.
        return TalAviadMediaContent(url?.replace("http://eco99fm.maariv.co.il/download/media/", "https://a99.livecdn.biz/99fm/mediafiles/") ?: "",
            name, getTitle(context, category), MediaContent.ContentType.Program, mobile_image_url, credit, downloadUrl, originalId)
    }

    /**
     * Same as the context variant but uses the given title as is.
     */
    fun getMediaContent(title: String): TalAviadMediaContent {
        return TalAviadMediaContent(url?.replace("http://eco99fm.maariv.co.il/download/media/", "https://a99.livecdn.biz/99fm/mediafiles/") ?: ""
            ,name, title, MediaContent.ContentType.Program, mobile_image_url, credit, downloadUrl, originalId)
    }

    private fun getTitle(context: Context, category: String): String{
        return if (category == NewMorningShowFragment.SELECTED_PARTS_ID || category == NewMorningShowFragment.FULL_PROGRAMS_ID) context.getString(R.string.morning_show_program_title)
            else context.getString(R.string.the_morning_show_tal_aviad)
    }

    /**
     * Comparator to determine whether the objects are the same during the Adapter update process
     */
    object COMPARATOR : DiffUtil.ItemCallback<ProgramResponse>() {
        override fun areItemsTheSame(oldItem: ProgramResponse, newItem: ProgramResponse): Boolean {
            // Items match by id, so two items with null ids count as the same item.
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(oldItem: ProgramResponse, newItem: ProgramResponse): Boolean {
            // ProgramResponse does not override equals, so this is reference equality and a
            // refetched item always counts as changed.
            return oldItem == newItem
        }
    }
}
