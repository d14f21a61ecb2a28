/*
 * Shows a tickets screen with a horizontal strip of recommended shows and a vertical paged list of
 * upcoming shows, both fed by TicketsViewModel and filtered by a tab group. initView binds the
 * audio service, hooks an inline and an overlay search view to the lifecycle, sets up the tabs,
 * the strip and the list, and gives both search views one shared listener. A tab change sends new
 * parameters to the view model's upcoming data factory, asks again for recommended shows, and
 * invalidates the current data source so paging reloads. The overlay search view is opened from
 * the title row and hidden whenever the app bar is fully expanded.
 */
package com.ixranix.android.reco99fm.tickets

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.core.view.children
import androidx.core.view.isVisible
import androidx.lifecycle.LiveData
import androidx.paging.PagedList
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.general.GeneralDialog
import com.ixranix.android.reco99fm.general.extensions.convertDpToPixel
import com.ixranix.android.reco99fm.general.utils.NavigationUtils
import com.ixranix.android.reco99fm.liveradio.MediaContent
import com.ixranix.android.reco99fm.liveradio.PlayerState
import com.ixranix.android.reco99fm.music.view.PlayingActivity
import com.google.android.exoplayer2.ui.PlayerControlView
import com.zalrafen.infrastructure.mvvm.model.network.updateBaseContextLocale

import kotlinx.android.synthetic.main.activity_main_page_tickets.*

import java.text.SimpleDateFormat
import java.util.Calendar

class TicketsMainPageActivity : PlayingActivity<TicketsViewModel>() {

    companion object {
        const val REQUEST_CODE_ARTIST = 1

        const val REQUEST_CODE_SHOWS_PLACES = 2
    }


    /**
     * Loaded in initClicks; the tab listener gives the checked tab the bold face and every other
     * tab the regular one.
     */
    lateinit var typeface: Typeface
    lateinit var typefaceBold: Typeface
    /**
     * Assigned in setupUpcoming but read by the tab listener, so no tab change may happen before
     * setupUpcoming runs, or lateinit access throws.
     */
    private lateinit var mUpcomingPagedList: LiveData<PagedList<ShowResponse>>


    override fun getPlayerAnimationView(): LottieAnimationView = player_animation


    override fun initView() {
        bindAudioService()
        observePlayingLiveData()

        lifecycle.addObserver(tickets_search_view)
        lifecycle.addObserver(tickets_search_view_over)
        tickets_search_view.setActivity(this)
        tickets_search_view_over.setActivity(this)
        // Only the overlay copy hides its shows title; the inline view keeps the default.
        tickets_search_view_over.toggleShowsTitle(false)


        // setupPopular runs before setupUpcoming, so the first recommended-shows request goes out
        // before the upcoming list is built.
        initClicks()
        setupPopular()
        setupUpcoming()

        tickets_search_view.setTicketsSearchListener(listener)
        tickets_search_view_over.setTicketsSearchListener(listener)
    }


    private fun initClicks() {
        // The !! throws if either font cannot be resolved.
        typeface = ResourcesCompat.getFont(this, R.font.heebo_regular)!!
        typefaceBold = ResourcesCompat.getFont(this, R.font.heebo_bold)!!

        tabs_group.setOnCheckedChangeListener { group, checkedId ->
            group.children.forEach { view ->
                (view as TextView).typeface =
                    if (view.id == checkedId) typefaceBold else typeface
            }

            // Tonight tab: start and end are both today, formatted as year/month/day, with no
            // geographic restriction, for both the paged list and the recommended shows.
            if (checkedId == rb_tonight_shows.id) {
                val cal = Calendar.getInstance()
                cal.add(Calendar.DATE, 1)
                val date = Calendar.getInstance().time
                val df = SimpleDateFormat("yyyy/MM/dd")
                df.format(date)
                mViewModel.upcomingDataFactory.setSearchParameters(
                    "",
                    "",
                    "",
                    df.format(date),
                    df.format(date),
                    TicketsViewModel.GeoRestriction.None.literalName
                )
                mViewModel.getRecommendedShows(
                    TicketsViewModel.GeoRestriction.None,
                    df.format(date),
                    df.format(date)
                )
            } else {
                // Every other tab clears the dates and picks Abroad for the abroad tab and Israel
                // for any other id.
                mViewModel.upcomingDataFactory.setSearchParameters(
                    "",
                    "",
                    "",
                    "",
                    "",
                    if (checkedId == rb_shows_abroad.id) TicketsViewModel.GeoRestriction.Abroad.literalName else
                        TicketsViewModel.GeoRestriction.Israel.literalName
                )
                mViewModel.getRecommendedShows(
                    if (checkedId == rb_shows_abroad.id) TicketsViewModel.GeoRestriction.Abroad else
                        TicketsViewModel.GeoRestriction.Israel,
                    "",
                    ""
                )
            }
            // Invalidating makes the paged list rebuild its source with the new factory
            // parameters; if no list has been delivered yet, nothing reloads here.
            mUpcomingPagedList.value?.dataSource?.invalidate()
        }

        initOffset()
    }


    private fun initOffset() {
        val layout = findViewById<RelativeLayout>(R.id.rl_tickets_and_shows_title)
        // Tapping the title row toggles the overlay search view and switches the icon between
        // search glass and up arrow.
        layout.setOnClickListener {
            if (tickets_search_view_over.isVisible) {
                tickets_search_view_over.visibility = View.GONE
                iv_search.setImageResource(R.drawable.search_glass_ic)
            } else {
                tickets_search_view_over.visibility = View.VISIBLE
                iv_search.setImageResource(R.drawable.ic_arrow_top)
            }
        }
    }


    /**
     * Both search views report through this one object, so a range picked in either one is copied
     * to both and they stay in sync.
     */
    private val listener = object : TicketsSearchView.TicketsSearchListener {
        override fun onRangeSelected(startDate: Calendar, endDate: Calendar) {
            tickets_search_view_over.setDates(startDate, endDate)
            tickets_search_view.setDates(startDate, endDate)
        }

        // The callback takes the end date first, but setStartEnd receives start then end, so the
        // order is swapped here on purpose.
        override fun setDates(endFormatted: Calendar?, startFormatted: Calendar?) {
            mViewModel.setStartEnd(startFormatted, endFormatted)
        }

        // The dates come from the view model, not the search view, and turn into epoch
        // milliseconds, or null when no date was chosen.
        override fun performSearch(freeText: String, artist: String, venue: String) {
            NavigationUtils.searchResults(
                this@TicketsMainPageActivity,
                freeText,
                artist,
                venue,
                mViewModel.startDate?.time?.time,
                mViewModel.endDate?.time?.time
            )
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result goes to both search views, and the boolean tells the inline view (true)
        // from the overlay (false).
        tickets_search_view.onActivityResult(requestCode, resultCode, data, true)
        tickets_search_view_over.onActivityResult(requestCode, resultCode, data, false)
    }


    private fun setupUpcoming() {
        upcoming_list.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        val adapter =
            ShowsAdapter(false, ShowResponse.COMPARATOR, object : UpcomingShowsFragment.ShowClickListener {
                override fun onShowClick(showResponse: ShowResponse) {
                    NavigationUtils.show(this@TicketsMainPageActivity, showResponse)
                }
            }
            )
        // With no item animator, each submitted page replaces rows without change animations.
        upcoming_list.itemAnimator = null

        upcoming_list.adapter = adapter
        mUpcomingPagedList = mViewModel.buildUpcomingPagedList()
        mUpcomingPagedList.observe(this, { adapter.submitList(it) })
        recycler_header.attachTo(upcoming_list)

        empty_layout.findViewById<TextView>(R.id.empty_layout_title).text =
            getString(R.string.no_shows_found_2)

        // When the view model returns no status LiveData, no observer is added and the empty
        // layout and title keep their current visibility.
        mViewModel.getUpcomingPagingStatus()?.observe(this,
            {
            (it as? ShowsDataSource.PagingStatus.RequestUnderway)?.let {
                // Only the first page's request hides the empty state and title; later page loads
                // leave them as they are.
                if (it.isInitial) {
                    empty_layout.visibility = View.GONE
                    upcoming_title.visibility = View.GONE
                }
            }
            (it as? ShowsDataSource.PagingStatus.Results)?.let {
                upcoming_title.visibility = View.VISIBLE
                // Example: after a tab change, if the first page comes back with zero items, the
                // empty layout shows and the title hides; an empty later page keeps the title.
                if (it.isEmpty && it.isInitial) {
                    empty_layout.visibility = View.VISIBLE
                    upcoming_title.visibility = View.GONE
                } else {
                    empty_layout.visibility = View.GONE
                    upcoming_title.visibility = View.VISIBLE
                }
            }
            }
        )
    }


    private fun setupPopular() {
        val llm = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        popular_recycler.layoutManager = llm
        val adapter =
            PopularShowsAdapter(object : UpcomingShowsFragment.ShowClickListener {
                override fun onShowClick(showResponse: ShowResponse) {
                    NavigationUtils.show(this@TicketsMainPageActivity, showResponse)
                }
            }
            )
        popular_recycler.adapter = adapter

        mViewModel.ticketsLiveData.observe(this, {
            when (it) {
                is TicketsViewModel.TicketsViewState.Error -> {
                    // A failed recommended-shows request shows a dialog with the error message,
                    // and the strip keeps whatever it last showed.
                    val dialog = GeneralDialog.newInstance(
                        getString(R.string.oops),
                        it.message, R.drawable.ic_sad_bunny
                    )
                    dialog.show(supportFragmentManager, "")

                }
                is TicketsViewModel.TicketsViewState.Loading -> {
                    popular_text.visibility = View.GONE
                    // The strip is cleared while loading so old results for the previous filter do
                    // not stay visible.
                    adapter.clear()
                }
                is TicketsViewModel.TicketsViewState.Results -> {
                    // The heading is shown only when the new result has at least one item.
                    popular_text.visibility =
                        if (it.getShowsResponse.items.isNotEmpty()) View.VISIBLE else View.GONE
                    adapter.clear()
                    adapter.update(it.getShowsResponse.items)
                }
            }
        })

        offsetVisibility()
        // First load of recommended shows: Israel, with no date range.
        mViewModel.getRecommendedShows(TicketsViewModel.GeoRestriction.Israel, "", "")

    }


    // The search icon is shown only while the app bar is not fully expanded
    private fun offsetVisibility() {
        // Offset 0 means fully expanded; the visibility checks make repeated callbacks in the same
        // state do nothing.
        app_bar_layout.addOnOffsetChangedListener { _, offset ->
            if (offset == 0) {
                if (iv_search.isVisible) {
                    iv_search.visibility = View.INVISIBLE
                    // On expansion the overlay is also closed and the icon reset, so the next
                    // collapse starts from the search-glass state.
                    tickets_search_view_over.visibility = View.GONE
                    iv_search.setImageResource(R.drawable.search_glass_ic)
                    tv_tickets_ans_shows.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.eco_tickets,
                        0,
                        0,
                        0
                    )
                }
            } else {
                // Collapsing moves the title's tickets drawable out and shows the search icon
                // instead.
                if (iv_search.visibility == View.INVISIBLE) {
                    tv_tickets_ans_shows.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                    iv_search.visibility = View.VISIBLE
                }
            }
        }
    }


    override fun attachBaseContext(newBase: Context?) {
        // The !! throws if the system passes a null context; otherwise the context is rebuilt with
        // the locale from updateBaseContextLocale.
        super.attachBaseContext(newBase!!.updateBaseContextLocale())
    }


    override fun getViewModelClass(): Class<TicketsViewModel> = TicketsViewModel::class.java

    /**
     * No floating or embedded player controls exist on this screen, hence the null here and the
     * empty list below.
     */
    override fun getFloatingControlView(): PlayerControlView? {
        return null
    }

    override fun getLayout(): Int = R.layout.activity_main_page_tickets

    /**
     * Any new media content, whatever its state, switches the screen into player mode.
     */
    override fun resolveNewContent(mediaContent: MediaContent, state: PlayerState) {
        enablePlayerMode()
    }

    override fun getControlViews(): List<PlayerControlView> {
        return emptyList()
    }

    /**
     * Reserves 100dp of bottom padding, for example 200 pixels at density 2, and only when the
     * bottom padding is still 0, so repeated calls add nothing.
     */
    fun enablePlayerMode() {
        if ((coordinator_layout.paddingBottom == 0)) {
            coordinator_layout.setPadding(
                0,
                0,
                0,
                convertDpToPixel(100f).toInt()

            )
        }
    }
}
