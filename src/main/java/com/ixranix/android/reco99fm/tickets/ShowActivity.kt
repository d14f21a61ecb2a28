/*
 * Shows one show passed in as a ShowResponse extra under SHOW: its image, name, venue, date and
 * time, sold-out badge, and share and purchase buttons. The two buttons use RxView click streams
 * that are collected in mDisposables. initView binds the audio service and starts observing
 * playback before it reads the extra. It fills the header views and builds the comma-joined artist
 * names last, because setupList needs them to ask the view model for a paged list of other shows.
 * The pagingStatus results then decide whether that section is visible.
 */
package com.ixranix.android.reco99fm.tickets

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.paging.PagedList
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.general.extensions.convertDpToPixel
import com.ixranix.android.reco99fm.general.extensions.fireEvent
import com.ixranix.android.reco99fm.general.extensions.shareDynamicLink
import com.ixranix.android.reco99fm.general.widget.HeaderView
import com.ixranix.android.reco99fm.liveradio.MediaContent
import com.ixranix.android.reco99fm.liveradio.PlayerState
import com.ixranix.android.reco99fm.music.view.PlayingActivity
import com.google.android.exoplayer2.ui.PlayerControlView
import com.jakewharton.rxbinding2.view.RxView

import io.reactivex.disposables.CompositeDisposable

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class ShowActivity : PlayingActivity<ShowViewModel>() {
    /**
     * Holds the share and purchase click subscriptions created in initView.
     */
    val mDisposables: CompositeDisposable = CompositeDisposable()

    companion object {
        // Intent extra key for the ShowResponse that initView reads.
        const val SHOW = "show"
    }

    /**
     * Assigned in setupList and observed with this activity as the lifecycle owner.
     */
    private lateinit var pagedList: LiveData<PagedList<ShowResponse>>

    /**
     * Any new media content, whatever its state, switches the list into player mode.
     */
    override fun resolveNewContent(mediaContent: MediaContent, state: PlayerState) {
        enablePlayerMode()
    }

    private fun enablePlayerMode() {
        // The zero-padding check makes repeated calls harmless: the first call sets a 100dp bottom
        // padding, and later calls see non-zero padding and skip.
        if (findViewById<RecyclerView>(R.id.list).paddingBottom == 0) {
            findViewById<RecyclerView>(R.id.list).setPadding(
                0, 0, 0, convertDpToPixel(100f).toInt()
            )
        }
    }

    /**
     * The same floating view serves both as the only control view and as the floating control
     * view.
     */
    override fun getControlViews(): List<PlayerControlView> {
        return listOf(findViewById<PlayerControlView>(R.id.floating_player_view))
    }

    override fun getFloatingControlView(): PlayerControlView = findViewById(R.id.floating_player_view)

    override fun getPlayerAnimationView(): LottieAnimationView = findViewById(R.id.player_animation)

    override fun initView() {
        bindAudioService()
        observePlayingLiveData()
        // Null when the extra is missing, which is why the code below uses safe calls throughout.
        val show = intent?.getParcelableExtra<ShowResponse>(SHOW)
        Glide.with(this)
            .load(show?.showImageMobile)
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(findViewById<ImageView>(R.id.show_artist_image))

        mDisposables.addAll(
            RxView.clicks(findViewById<ImageView>(R.id.share)).subscribe {
                // Sharing happens only when both the show and its eventUrl exist, with the link
                // path built as "eventName/showId".
                show.let { show ->
                    if (show != null && show.eventUrl != null) {
                        this@ShowActivity.shareDynamicLink(
                            "tickets/show",
                            "${show.eventName}/${show.showId}",
                            getString(R.string.share_show_text),
                            findViewById<ImageView>(R.id.share)
                        )
                    }
                }

            },
            RxView.clicks(findViewById<TextView>(R.id.purchase_tickets)).subscribe {
                // A null or empty URL shows a toast. Otherwise an analytics event carrying show_id
                // fires before the URL opens with ACTION_VIEW.
                if (show?.eventUrl.isNullOrEmpty()) {
                    Toast.makeText(this, "לינק להופעה אינו תקין", Toast.LENGTH_SHORT).show()
                } else {
                    val params = Bundle().apply {
                        putString("show_id", show?.showId)
                    }
                    this.fireEvent("tickets", params)
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(show?.eventUrl ?: "")))
                }
            }
        )

        findViewById<HeaderView>(R.id.header).setBackOrCloseClickListener { onBackPressed() }
        // This changes the process-wide default locale. It must run before setupEventTime, because
        // SimpleDateFormat(pattern) captures the default locale when it is constructed.
        val locale = "he".toLowerCase()
        Locale.setDefault(Locale(locale))
        // Joins artist names with ", " and no trailing separator: A, B, C gives "A, B, C". An
        // empty or null list leaves "".
        var nameList: String? = ""
        if (!show?.artists.isNullOrEmpty()) {
            show!!.artists!!.forEach {
                // The last element is detected by comparing indexOf(it) with size - 1.
                nameList += it.name + if (show.artists?.indexOf(it) == (show.artists?.size)?.minus(1)) "" else ", "

            }
        }

        // Produces the other_shows text followed by the names and a colon, for example
        // "<other_shows> A, B:".
        findViewById<TextView>(R.id.other_show_title).text = "${getString(R.string.other_shows)} $nameList:"
        findViewById<TextView>(R.id.short_description).text = show?.eventName
        findViewById<TextView>(R.id.event_location).text = "${show?.venueName}, ${show?.cityName}"

        show?.let {
            setupEventTime(it)
        }
        // This only ever makes the badge visible; it is never hidden here.
        if (show?.soldOut == true) findViewById<TextView>(R.id.sold_out).visibility = View.VISIBLE

        // nameList cannot be null, because it starts as "" and is only appended to. showId falls
        // back to "".
        setupList(nameList!!, show?.showId ?: "")
    }

    /**
     * eventDate goes through a Calendar in the default time zone. The day of month is not padded
     * (5 gives "5"), while the time is zero-padded 24-hour (9:05 gives "09:05").
     */
    private fun setupEventTime(show: ShowResponse) {
        val cal = Calendar.getInstance()
        cal.time = show.eventDate
        findViewById<TextView>(R.id.event_date).text = cal.get(Calendar.DAY_OF_MONTH).toString()
        findViewById<TextView>(R.id.event_month).text = SimpleDateFormat("MMMM").format(cal.time)
        // Strips that literal word from the full weekday name; unlike ShowHolder, no trailing
        // space is removed.
        findViewById<TextView>(R.id.event_day).text = SimpleDateFormat("EEEE").format(cal.time).replace("יום", "")
        val hour = cal.get(Calendar.HOUR_OF_DAY)
        val minutes = cal.get(Calendar.MINUTE)
        findViewById<TextView>(R.id.event_time).text =
            "${getString(R.string.show_starts)} ${String.format("%02d:%02d", hour, minutes)}"
    }

    private fun setupList(artist: String, showId: String) {
        findViewById<RecyclerView>(R.id.list).layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        // A no-op click listener keeps these other-show rows from opening anything, and the
        // comparator drives list diffing.
        val adapter = ShowsAdapter(isMoreShows = true,
            callback = ShowResponse.COMPARATOR,
            object : UpcomingShowsFragment.ShowClickListener {
                // Other shows listed here are not clickable
                override fun onShowClick(showResponse: ShowResponse) {
                }
            }
        )

        pagedList = mViewModel.buildPagedList(artist, showId)

        // Each new PagedList emitted is handed to the adapter for diffing.
        pagedList.observe(this, Observer<PagedList<ShowResponse>> { list ->
            adapter.submitList(list)
        })
        findViewById<RecyclerView>(R.id.list).adapter = adapter
        // Setting the animator to null turns off item change animations.
        findViewById<RecyclerView>(R.id.list).itemAnimator = null

        // Only Results statuses matter. An initial empty result hides the title. Any other result
        // nudges the motion layout to progress 0.05 and shows both the title and the list.
        mViewModel?.pagingStatus?.observe(this, Observer {
            if (it is ShowsDataSource.PagingStatus.Results) {
                if (it.isInitial && it.isEmpty) {
                    findViewById<TextView>(R.id.other_show_title).visibility = View.GONE
                } else {
                    findViewById<MotionLayout>(R.id.motion_layout).setProgress(0.05F)
                    findViewById<TextView>(R.id.other_show_title).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.list).visibility = View.VISIBLE
                }
            }
        })
    }
    /**
     * Layout inflated by the base activity.
     */
    override fun getLayout() = R.layout.show_layout

    /**
     * Tells the base activity which view model class to create as mViewModel.
     */
    override fun getViewModelClass() = ShowViewModel::class.java
}
