/*
 * Runs the tickets tab: a horizontal strip of recommended shows and a paged vertical list of
 * upcoming shows, set in a collapsing app bar with an inline search view and an overlay search
 * view. initView runs once the root view exists and wires things in a fixed order: both search
 * views, the activity-level main view model, the tab radio group, the popular strip, and then the
 * upcoming list. The checked tab is the state the parts share. Each tab change sends new search
 * parameters to the view model's upcoming data factory and to the popular request, then
 * invalidates the current paged data source so the upcoming list reloads. Date ranges picked in
 * either search view are stored on the view model and passed on when a search opens the results
 * screen.
 */
package com.ixranix.android.reco99fm.tickets

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatRadioButton
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.children
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.paging.PagedList
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bartoszlipinski.recyclerviewheader2.RecyclerViewHeader
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.general.EcoBaseActivity
import com.ixranix.android.reco99fm.general.EcoProBaseFragment
import com.ixranix.android.reco99fm.general.GeneralDialog
import com.ixranix.android.reco99fm.general.extensions.convertDpToPixel
import com.ixranix.android.reco99fm.general.extensions.fireEvent
import com.ixranix.android.reco99fm.general.utils.NavigationUtils
import com.ixranix.android.reco99fm.liveradio.PlayerState
import com.ixranix.android.reco99fm.main.viewModel.MainViewModel
import com.ixranix.android.reco99fm.main.viewModel.viewState.MainViewState
import com.google.android.material.appbar.AppBarLayout
import com.zalrafen.infrastructure.mvvm.view.BaseActivity

import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * Gets its TicketsViewModel through getViewModelClass. It also reads the activity-scoped
 * MainViewModel for player and scroll-to-top signals.
 */
class TicketsMainPageFragment : EcoProBaseFragment<TicketsViewModel>() {

    override fun getAnalyticsName() = getString(R.string.eco_tickets_event)

    override fun getLayout() = R.layout.activity_main_page_tickets

    /**
     * Both typefaces are loaded in initClicks, before the tab listener can run. Reading them
     * before initClicks throws, because they are lateinit.
     */
    lateinit var typeface: Typeface
    lateinit var typefaceBold: Typeface

    companion object {
        val REQUEST_CODE_ARTIST = 1
        val REQUEST_CODE_SHOWS_PLACES = 2
    }

    /**
     * The tab index this page has in the main screen. A TopScroll state only acts here when its
     * currentItem equals this value.
     */
    private val TICKETS_POSITION = 4
    /**
     * Assigned in setupUpcoming, which runs after initClicks has registered the tab listener. The
     * listener reads it to invalidate the current data source, so it must be set before the first
     * tab change.
     */
    private lateinit var mUpcomingPagedList: LiveData<PagedList<ShowResponse>>
    override fun getViewModelClass(): Class<TicketsViewModel> {
        return TicketsViewModel::class.java
    }

    /**
     * The steps must stay in this order: setupUpcoming assigns the paged list that the tab
     * listener needs, and setupPopular issues the first popular request.
     */
    override fun initView(mRootView: ViewGroup) {
        // Both search views are lifecycle observers of this fragment, so they receive its
        // lifecycle events themselves.
        lifecycle.addObserver(requireView().findViewById<TicketsSearchView>(R.id.tickets_search_view))
        lifecycle.addObserver(requireView().findViewById<TicketsSearchView>(R.id.tickets_search_view_over))

        requireView().findViewById<TicketsSearchView>(R.id.tickets_search_view)
            .setActivity(requireActivity() as BaseActivity<*>?)
        requireView().findViewById<TicketsSearchView>(R.id.tickets_search_view_over)
            .setActivity(requireActivity() as BaseActivity<*>?)
        // The overlay copy hides its shows title. The inline view keeps its own.
        requireView().findViewById<TicketsSearchView>(R.id.tickets_search_view_over).toggleShowsTitle(false)

        initActivityViewModel()
        initClicks()
        setupPopular()
        setupUpcoming()

        // One listener object is shared by both search views. A range picked in either view is
        // written back into both, so the two stay in step.
        val searchListener = object : TicketsSearchView.TicketsSearchListener {
            override fun onRangeSelected(startDate: Calendar, endDate: Calendar) {
                requireView().findViewById<TicketsSearchView>(R.id.tickets_search_view_over)
                    .setDates(startDate, endDate)
                requireView().findViewById<TicketsSearchView>(R.id.tickets_search_view)
                    .setDates(startDate, endDate)
                // The "dd/MM/yy" strings are used only for the analytics event. The search itself
                // later uses the Calendar values held by the view model.
                val format = SimpleDateFormat("dd/MM/yy")
                val startDateSelected = format.format(startDate.time)
                val endDateSelected = format.format(endDate.time)
                val bundle = Bundle()
                bundle.putString(getString(R.string.end_date), endDateSelected)
                bundle.putString(getString(R.string.start_date), startDateSelected)
                fireEvent(this@TicketsMainPageFragment, getString(R.string.search_by_date_field), bundle)
            }

            // The view model's dates reach navigation as epoch milliseconds. The safe-call chain
            // passes null for any side of the range that was never set.
            override fun performSearch(freeText: String, artist: String, venue: String) {
                NavigationUtils.searchResults(
                    requireActivity(), freeText, artist, venue,
                    mViewModel.startDate?.time?.time,
                    mViewModel.endDate?.time?.time
                )
            }

            // The end date comes first here, the view model takes the start date first
            override fun setDates(endFormatted: Calendar?, startFormatted: Calendar?) {
                mViewModel.setStartEnd(startFormatted, endFormatted)
            }
        }

        requireView().findViewById<TicketsSearchView>(R.id.tickets_search_view_over)
            .setEventsManager((requireActivity() as EcoBaseActivity<*>).eventsManager)
        requireView().findViewById<TicketsSearchView>(R.id.tickets_search_view)
            .setEventsManager((requireActivity() as EcoBaseActivity<*>).eventsManager)

        requireView().findViewById<TicketsSearchView>(R.id.tickets_search_view)
            .setTicketsSearchListener(searchListener)
        requireView().findViewById<TicketsSearchView>(R.id.tickets_search_view_over)
            .setTicketsSearchListener(searchListener)

        // The page opens with the app bar collapsed. This also drives offsetVisibility, which
        // shows the search icon when the offset is not zero.
        requireView().findViewById<AppBarLayout>(R.id.app_bar_layout).setExpanded(false)

    }

    /**
     * The observer is tied to this fragment's lifecycle, so MainViewModel updates stop when the
     * fragment is destroyed. PlayerReady subscribes to the player state, and TopScroll resets this
     * page only when it is the current tab.
     */
    private fun initActivityViewModel() {
        ViewModelProviders.of(requireActivity()).get(MainViewModel::class.java).liveData.observe(this, Observer { state ->
            if (state is MainViewState.PlayerReady) {
                state.playerLiveData.observe(this, Observer {
                    // Both Playing and NewContent reserve space for the player. Any other player
                    // state leaves the padding as it is.
                    if (it is PlayerState.Playing) {
                        enablePlayerMode()
                    } else if (it is PlayerState.NewContent) {
                        enablePlayerMode()
                    }
                })
            }else if (state is MainViewState.TopScroll&&state.currentItem==TICKETS_POSITION){
                // Collapses the app bar and scrolls the upcoming list back to its first item.
                requireView().findViewById<AppBarLayout>(R.id.app_bar_layout).setExpanded(false)
                requireView().findViewById<RecyclerView>(R.id.upcoming_list).smoothScrollToPosition(0)

            }
        })
    }

    /**
     * Adds bottom padding of 100dp, converted to pixels for the device, so the content is not
     * hidden under the player. The zero check makes repeated player events apply it only once.
     */
    private fun enablePlayerMode() {
        if (requireView().findViewById<RelativeLayout>(R.id.content_container).paddingBottom == 0) {
            requireView().findViewById<RelativeLayout>(R.id.content_container).setPadding(
                0, 0, 0,
                requireActivity().convertDpToPixel(100f).toInt()
            )
        }
    }

    private fun initClicks() {
        // The !! turns a missing font resource into an immediate crash rather than a null
        // typeface.
        typeface = ResourcesCompat.getFont(requireActivity(), R.font.heebo_regular)!!
        typefaceBold = ResourcesCompat.getFont(requireActivity(), R.font.heebo_bold)!!

        requireView().findViewById<RadioGroup>(R.id.tabs_group)
            .setOnCheckedChangeListener(RadioGroup.OnCheckedChangeListener { radioGroup, checkedId ->
                for (text in radioGroup.children) {
                    (text as TextView).typeface = if (text.id == checkedId) typefaceBold else typeface
                }
                // The tonight tab searches with no geo restriction. Today's date, formatted as
                // "yyyy/MM/dd", is used as both the start and the end, so the range covers a
                // single day.
                if (checkedId == requireView().findViewById<AppCompatRadioButton>(R.id.rb_tonight_shows).id) {
                    fireEvent(this@TicketsMainPageFragment, getString(R.string.tab_today_tickets))
                    Calendar.getInstance().add(Calendar.DATE, 1)
                    val time = Calendar.getInstance().time
                    val formatter = SimpleDateFormat("yyyy/MM/dd")
                    formatter.format(time)
                    mViewModel.upcomingDataFactory
                        .setSearchParameters(
                            "",
                            "",
                            "",
                            formatter.format(time),
                            formatter.format(time),
                            TicketsViewModel.GeoRestriction.None.literalName
                        )
                    mViewModel.getRecommendedShows(
                        TicketsViewModel.GeoRestriction.None,
                        formatter.format(time),
                        formatter.format(time)
                    )
                } else {
                    // Every other tab clears the dates and filters only by place. For analytics,
                    // the shows_in_israel id maps to the Israel event and anything else to the
                    // abroad event.
                    fireEvent(
                        this@TicketsMainPageFragment,
                        getString(if (checkedId == requireView().findViewById<AppCompatRadioButton>(R.id.shows_in_israel).id) R.string.tab_israel_tickets else R.string.tab_abroad_tickets)
                    )
                    // For the geo filter, rb_shows_abroad selects Abroad and any other id falls
                    // back to Israel. The popular request below uses the same choice.
                    mViewModel.upcomingDataFactory
                        .setSearchParameters(
                            "",
                            "",
                            "",
                            "",
                            "",
                            if (checkedId == requireView().findViewById<AppCompatRadioButton>(R.id.rb_shows_abroad).id) TicketsViewModel.GeoRestriction.Abroad.literalName else TicketsViewModel.GeoRestriction.Israel.literalName
                        )
                    mViewModel.getRecommendedShows(
                        if (checkedId == requireView().findViewById<AppCompatRadioButton>(R.id.rb_shows_abroad).id) TicketsViewModel.GeoRestriction.Abroad else TicketsViewModel.GeoRestriction.Israel,
                        "",
                        ""
                    )
                }
                // Invalidating the live data source makes the paged list rebuild from the factory
                // with the parameters just set. If no list has loaded yet, the safe call does
                // nothing.
                mUpcomingPagedList.value?.dataSource?.invalidate()
            })

        initOffset()
    }

    private fun initOffset() {
        // Tapping the title bar toggles the overlay search view and swaps the icon: a glass while
        // closed, an up arrow while open. The keyboard is hidden first on every tap.
        requireView().findViewById<RelativeLayout>(R.id.rl_tickets_and_shows_title).setOnClickListener(View.OnClickListener {
            requireView().findViewById<TicketsSearchView>(R.id.tickets_search_view_over).hideKeyboard()
            if (requireView().findViewById<TicketsSearchView>(R.id.tickets_search_view_over)
                    .visibility == View.VISIBLE
            ) {
                requireView().findViewById<TicketsSearchView>(R.id.tickets_search_view_over).visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.iv_search).setImageResource(R.drawable.search_glass_ic)
            } else {
                requireView().findViewById<TicketsSearchView>(R.id.tickets_search_view_over).visibility = View.VISIBLE
                requireView().findViewById<ImageView>(R.id.iv_search).setImageResource(R.drawable.ic_arrow_top)
            }
        })
    }

    /**
     * Forwards activity results to both search views. The final flag is true for the inline view
     * and false for the overlay, so each can tell which copy it is.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requireView().findViewById<TicketsSearchView>(R.id.tickets_search_view) != null) {
            requireView().findViewById<TicketsSearchView>(R.id.tickets_search_view)
                ?.onActivityResult(requestCode, resultCode, data, true)
        }
        if (requireView().findViewById<TicketsSearchView>(R.id.tickets_search_view_over) != null) {
            requireView().findViewById<TicketsSearchView>(R.id.tickets_search_view_over)
                ?.onActivityResult(requestCode, resultCode, data, false)
        }
    }

    /**
     * The upcoming list is vertical and uses a ShowsAdapter keyed by ShowResponse.COMPARATOR. Its
     * paged list is built once here, and later tab changes only invalidate its data source.
     */
    private fun setupUpcoming() {
        requireView().findViewById<RecyclerView>(R.id.upcoming_list).layoutManager =
            LinearLayoutManager(requireActivity(), RecyclerView.VERTICAL, false)
        val adapter = ShowsAdapter(
            false, ShowResponse.COMPARATOR,
            object : UpcomingShowsFragment.ShowClickListener {
                override fun onShowClick(showResponse: ShowResponse) {
                    val bundle = Bundle()
                    bundle.putString(getString(R.string.show_id), showResponse.showId)
                    var eventName = ""
                    // The analytics name follows the checked tab: tonight, abroad or Israel. It is
                    // an empty string when none of the three ids is checked.
                    eventName =
                        (if (requireView().findViewById<RadioGroup>(R.id.tabs_group).checkedRadioButtonId == R.id.rb_tonight_shows) getString(
                            R.string.tab_today_tickets_show
                        ) else if (requireView().findViewById<RadioGroup>(R.id.tabs_group)
                                .checkedRadioButtonId == R.id.rb_shows_abroad
                        ) getString(R.string.tab_abroad_tickets_show) else if (requireView().findViewById<RadioGroup>(R.id.tabs_group)
                                .checkedRadioButtonId == R.id.shows_in_israel
                        ) getString(
                            R.string.tab_israel_tickets_show
                        ) else "")
                    fireEvent(this@TicketsMainPageFragment, eventName, bundle)
                    NavigationUtils.show(requireActivity(), showResponse)
                }
            })
        requireView().findViewById<RecyclerView>(R.id.upcoming_list).adapter = adapter
        // With no item animator, rows that change after a reload are redrawn without animation.
        requireView().findViewById<RecyclerView>(R.id.upcoming_list).itemAnimator = null

        mUpcomingPagedList = mViewModel.buildUpcomingPagedList()
        mUpcomingPagedList.observe(this, Observer { pagedList -> adapter.submitList(pagedList) })
        // Attaches the header view so it scrolls with the upcoming list.
        requireView().findViewById<RecyclerViewHeader>(R.id.recycler_header)
            .attachTo(requireView().findViewById<RecyclerView>(R.id.upcoming_list))


        requireView().findViewById<View>(R.id.empty_layout).findViewById<TextView>(R.id.empty_layout_title)
            .text = getString(R.string.no_shows_found_2)

        // The empty layout appears only when the first page of a load comes back empty. Later
        // empty pages keep the list and its title.
        mViewModel.getUpcomingPagingStatus()?.observe(this, Observer { pagingStatus ->
            when (pagingStatus) {
                is ShowsDataSource.PagingStatus.Results -> {
                    requireView().findViewById<TextView>(R.id.upcoming_title).visibility = View.VISIBLE
                    if (pagingStatus.isEmpty && pagingStatus.isInitial) {
                        requireView().findViewById<View>(R.id.empty_layout).visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.upcoming_title).visibility = View.GONE
                    } else {
                        requireView().findViewById<View>(R.id.empty_layout).visibility = View.GONE
                        requireView().findViewById<TextView>(R.id.upcoming_title).visibility = View.VISIBLE
                    }
                }
                is ShowsDataSource.PagingStatus.RequestUnderway -> if (pagingStatus.isInitial) {
                    requireView().findViewById<View>(R.id.empty_layout).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.upcoming_title).visibility = View.GONE
                }
            }
        })
    }

    /**
     * The popular strip scrolls horizontally. Its adapter is cleared on Loading and refilled on
     * each Results, so stale shows never mix with new ones.
     */
    private fun setupPopular() {
        val layoutManager = LinearLayoutManager(requireActivity(), RecyclerView.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.popular_recycler).layoutManager = layoutManager
        val adapter = PopularShowsAdapter(
            object : UpcomingShowsFragment.ShowClickListener {
                override fun onShowClick(showResponse: ShowResponse) {
                    val bundle = Bundle()
                    bundle.putString(getString(R.string.show_id), showResponse.showId)
                    fireEvent(this@TicketsMainPageFragment, getString(R.string.popular_show), bundle)
                    NavigationUtils.show(requireActivity(), showResponse)
                }
            })

        requireView().findViewById<RecyclerView>(R.id.popular_recycler).adapter = adapter

        mViewModel.ticketsLiveData.observe(this, Observer { state ->
            when (state) {
                is TicketsViewModel.TicketsViewState.Loading -> {
                    requireView().findViewById<TextView>(R.id.popular_text).visibility = View.GONE
                    adapter.clear()
                }
                is TicketsViewModel.TicketsViewState.Error -> {
                    // A failed popular request shows a dialog with the view model's message. The
                    // adapter keeps whatever items it held before.
                    val ticketDialog = GeneralDialog.newInstance(
                        getString(R.string.oops),
                        state.message, R.drawable.ic_sad_bunny
                    )
                    ticketDialog.show(fragmentManager!!, "")
                }
                is TicketsViewModel.TicketsViewState.Results -> {
                    // The "popular" label is hidden whenever the result list is empty.
                    requireView().findViewById<TextView>(R.id.popular_text)
                        .visibility = if (state.getShowsResponse.items.isEmpty()) View.GONE else View.VISIBLE
                    adapter.clear()
                    adapter.update(state.getShowsResponse.items)
                }
            }
        })

        offsetVisibility()
        // The first popular request, before any tab change, asks for Israel with no date range.
        mViewModel.getRecommendedShows(TicketsViewModel.GeoRestriction.Israel, "", "")
    }

    /**
     * A vertical offset of zero means the app bar is fully expanded. The checks on the icon's
     * visibility make each branch act only once per change between expanded and not expanded.
     */
    private fun offsetVisibility() {
        requireView().findViewById<AppBarLayout>(R.id.app_bar_layout)
            .addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { layout, verticalOffset ->
                if (verticalOffset == 0) {
                    // When expanded, the search icon is hidden, the overlay search is closed with
                    // its glass icon restored, and the tickets drawable returns beside the title.
                    if (requireView().findViewById<ImageView>(R.id.iv_search).visibility == View.VISIBLE) {
                        requireView().findViewById<ImageView>(R.id.iv_search).visibility = View.INVISIBLE
                        requireView().findViewById<TicketsSearchView>(R.id.tickets_search_view_over)
                            .visibility = View.GONE
                        requireView().findViewById<ImageView>(R.id.iv_search).setImageResource(R.drawable.search_glass_ic)
                        requireView().findViewById<TextView>(R.id.tv_tickets_ans_shows)
                            .setCompoundDrawablesWithIntrinsicBounds(R.drawable.eco_tickets, 0, 0, 0)
                    }
                } else {
                    // Once the bar moves off full expansion, the search icon comes back and the
                    // title drops its drawable.
                    if (requireView().findViewById<ImageView>(R.id.iv_search).visibility == View.INVISIBLE) {
                        requireView().findViewById<TextView>(R.id.tv_tickets_ans_shows)
                            .setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                        requireView().findViewById<ImageView>(R.id.iv_search).visibility = View.VISIBLE
                    }
                }
            })
    }
}
