/*
 * Binds one show into a row. Glide loads the mobile image with a crossfade and a placeholder, then
 * the event name and venue are set. The row shows either a today badge or the day and month, and
 * the date block is hidden for sold-out shows. A row click passes the bound show to the
 * UpcomingShowsFragment listener.
 */
package com.ixranix.android.reco99fm.tickets

import android.annotation.SuppressLint
import android.text.format.DateUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.ixranix.android.reco99fm.R
import com.zalrafen.infrastructure.view.BaseViewHolder

import java.text.SimpleDateFormat

class PopularShowViewHolder(val view: View?, val showClickListener: UpcomingShowsFragment.ShowClickListener) : BaseViewHolder<ShowResponse>(view!!) {

    /**
     * Each holder keeps these formatters and reuses them across binds. They use the default
     * locale, so "dd" gives e.g. 05 and "MMM" a short month name.
     */
    val dayFormat = SimpleDateFormat("dd")
    val monthFormat = SimpleDateFormat("MMM")

    @SuppressLint("SimpleDateFormat")
    override fun bind(data: ShowResponse?, position: Int) {


        // A null show still gets a listener, but its clicks do nothing.
        this@PopularShowViewHolder.view?.let {
            it.setOnClickListener {
                data?.let { showClickListener.onShowClick(it) }
            }
        }

        Glide.with(view?.context!!)
            .load(data?.showImageMobile)
            .transition(DrawableTransitionOptions.withCrossFade())
            .placeholder(R.drawable.show_placeholder)
            .into(view.findViewById<ImageView>(R.id.artist_image))

        view.findViewById<TextView>(R.id.short_description).text = data?.eventName
        view.findViewById<TextView>(R.id.venue_name).text = data?.venueName

        // Only a non-null show updates these views; a null bind leaves whatever the previous bind
        // set on this recycled row.
        if (data != null) {
            val today = DateUtils.isToday(data.eventDate.time)

            // INVISIBLE, unlike GONE, keeps the hidden container's space in the layout.
            view.findViewById<TextView>(R.id.today_container).visibility = if (today) View.VISIBLE else View.INVISIBLE
            view.findViewById<RelativeLayout>(R.id.not_today_container).visibility =
                if (today) View.INVISIBLE else View.VISIBLE
            view.findViewById<TextView>(R.id.show_day).text = dayFormat.format(data.eventDate)
            view.findViewById<TextView>(R.id.show_month).text = monthFormat.format(data.eventDate)
        }

        // Comparing with true counts a null show or null flag as not sold out, so the date block
        // stays visible.
        view.findViewById<TextView>(R.id.sold_out).visibility = if (data?.soldOut == true) View.VISIBLE else View.GONE
        view.findViewById<LinearLayout>(R.id.date_container).visibility =
            if (data?.soldOut == true) View.GONE else View.VISIBLE
    }

}
