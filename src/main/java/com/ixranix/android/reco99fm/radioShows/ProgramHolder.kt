/*
 * Binds one program item to a row view. Clicking the row hands the program to the listener, and
 * the image loads through Glide with a placeholder, center crop and rounded corners. The
 * description is hidden when it is null or empty. The download button shows only when the
 * program's media content has a download URL, and clicking it hands that content to the listener.
 */
package com.ixranix.android.reco99fm.radioShows

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.ixranix.android.reco99fm.R
import com.fmsirvent.ParallaxEverywhere.PEWImageView
import com.zalrafen.moveo_dls.paging.BasePagedListAdapter

class ProgramHolder(val view: View, val itemClickListener: ProgramsPagedAdapter.ProgramClickListener)
    : BasePagedListAdapter.ViewHolder<ProgramResponse>(view) {
    override fun bind(data: ProgramResponse, position: Int) {
        view.setOnClickListener {
            itemClickListener.onProgramClick(data)
        }

        Glide.with(view.context)
            .load(data.image_url)
            .placeholder(R.drawable.program_placeholder)
            .transform(CenterCrop(), RoundedCorners(4))
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(view.findViewById<PEWImageView>(R.id.show_bg))

        view.findViewById<TextView>(R.id.program_text).text = data.name

        if (data.description.isNullOrEmpty()) {
            view.findViewById<TextView>(R.id.program_description).visibility = View.GONE
        } else {
            // Setting VISIBLE again is needed because a recycled row may still be GONE from an
            // earlier item with no description.
            view.findViewById<TextView>(R.id.program_description).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.program_description).text = data.description
        }

        // Not every layout variant has a download button
        if (view.findViewById<ImageView>(R.id.download_button) != null) {
            view.findViewById<ImageView>(R.id.download_button).visibility =
                if (data.getMediaContent(view.context).downloadUrl.isNullOrEmpty()) View.GONE else View.VISIBLE
            view.findViewById<ImageView>(R.id.download_button).setOnClickListener {
                // The content is rebuilt at click time with the default category, so its title is
                // the morning show program title.
                itemClickListener.onProgramDownload(data.getMediaContent(view.context))
            }
        }
    }
}
