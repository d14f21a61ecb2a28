/*
 * Binds one ShowResponse into a show row. The image loads only if the row layout has a show_image
 * view, and the date parts come from three per-holder formatters. Tapping buy tickets fires an
 * analytics event and then opens eventUrl, falling back to a toast if anything throws. Tapping the
 * whole row forwards the show to the ShowClickListener. Rows with toDisplay false become
 * invisible, and sold-out state switches between the badge and the buy button.
 */
package com.ixranix.android.reco99fm.tickets

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.general.helper.EventsManager
import com.zalrafen.moveo_dls.paging.BasePagedListAdapter

import java.text.SimpleDateFormat

class ShowHolder(
    val view: View,
    val showClickListener: UpcomingShowsFragment.ShowClickListener
) :
    BasePagedListAdapter.ViewHolder<ShowResponse>(view) {
    /**
     * One EventsManager per holder, built from the row's context.
     */
    val eventsManager = EventsManager(view.context)

    /**
     * Built once per holder, so these formatters keep the default locale that was in effect at
     * construction time.
     */
    val dayNameFormat = SimpleDateFormat("EEEE")
    var dayNumberFormat = SimpleDateFormat("dd")
    val monthFormat = SimpleDateFormat("MMMM")

    override fun bind(data: ShowResponse?, position: Int) {
        // takeIf skips the image load for row layouts that have no show_image view.
        view.takeIf { it.findViewById<ImageView>(R.id.show_image) != null }?.let {
            Glide.with(it.context)
                .load(data?.showImageMobile)
                .transition(DrawableTransitionOptions.withCrossFade())
                .placeholder(R.drawable.show_placeholder_large)
                .into(it.findViewById<ImageView>(R.id.show_image))
        }

        // Drops the leading word and its following space from the full weekday name.
        view.findViewById<TextView>(R.id.day_name).text =
            dayNameFormat.format(data?.eventDate).replace("יום ", "")
        // The "dd" pattern zero-pads the day, so 5 becomes "05".
        view.findViewById<TextView>(R.id.show_day_number).text =
            dayNumberFormat.format(data?.eventDate)
        view.findViewById<TextView>(R.id.show_month).text =
            monthFormat.format(data?.eventDate)
        view.findViewById<TextView>(R.id.show_name).text =
            data?.eventName
        view.findViewById<TextView>(R.id.location_name).text =
            "${data?.venueName}, ${data?.cityName}"

        // Re-set on every bind, so the listener captures the show currently bound to this holder.
        view.findViewById<TextView>(R.id.buy_tickets).setOnClickListener {
            // Any exception from the analytics call or the launch ends in the toast, for example
            // ActivityNotFoundException when no app handles the URL.
            try {
                val params = Bundle().apply {
                    putString("show_id", data?.showId)
                }
                eventsManager.fireEvent("tickets", params)
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(data?.eventUrl))
                view.context.startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(view.context, "לא נמצאה אפליקציה לפתיחת הלינק׳", Toast.LENGTH_SHORT)
                    .show()
            }

        }
        // Row clicks are forwarded only when data is non-null.
        view.setOnClickListener {
            data?.let { show ->
                showClickListener.onShowClick(show)
            }
        }

        // INVISIBLE keeps the row's space in the layout, unlike GONE.
        if (data?.toDisplay?.not()!!) {
            itemView.visibility = View.INVISIBLE
        } else {
            // A recycled holder that showed a hidden item shows again.
            itemView.visibility = View.VISIBLE
        }

        // Exactly one of the sold-out badge and the buy button is visible.
        view.findViewById<ImageView>(R.id.soldout_button).visibility =
            if (data.soldOut) View.VISIBLE else View.GONE
        view.findViewById<TextView>(R.id.buy_tickets).visibility =
            if (data.soldOut) View.GONE else View.VISIBLE
    }

    companion object {
        const val ZAPPA = "3"
    }

}
