/*
 * Runs a show search screen: a search panel on top, a paged list of results below and a floating
 * audio player. initView wires the search panel's listener to the view model, builds the list,
 * then fills the panel from the launching intent. A search stores new parameters in the view model
 * and then invalidates the current data source, so the paged list reloads with them. Paging status
 * drives the empty layout and the panel's search toggle. pagedList is lateinit and read on every
 * search, so setupList has to run before any search is performed.
 */
package com.ixranix.android.reco99fm.tickets

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.paging.PagedList
import androidx.recyclerview.widget.LinearLayoutManager
import com.airbnb.lottie.LottieAnimationView
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.general.extensions.convertDpToPixel
import com.ixranix.android.reco99fm.general.utils.NavigationUtils
import com.ixranix.android.reco99fm.liveradio.MediaContent
import com.ixranix.android.reco99fm.liveradio.PlayerState
import com.ixranix.android.reco99fm.music.view.PlayingActivity
import com.google.android.exoplayer2.ui.PlayerControlView
import com.zalrafen.infrastructure.mvvm.model.network.updateBaseContextLocale
import kotlinx.android.synthetic.main.activity_search_results.*
import java.util.Calendar

class SearchResultsActivity : PlayingActivity<SearchShowsViewModel>() {

    /**
     * Assigned in setupList from the view model; performSearch uses it to invalidate the current
     * data source.
     */
    private lateinit var pagedList: LiveData<PagedList<ShowResponse>>

    companion object {
        const val SEARCH_TERM = "search_term"
        const val LOCATION = "location"
        const val ARTIST = "artist"
        const val START_DATE = "start_date"
        const val END_DATE = "end_date"
    }

    override fun getPlayerAnimationView(): LottieAnimationView {
        return player_animation
    }

    override fun initView() {
        bindAudioService()
        observePlayingLiveData()
        lifecycle.addObserver(tickets_search_view)
        tickets_search_view.setActivity(this)
        empty_layout_title.text = getString(R.string.no_shows_found_2)
        tickets_search_view.setTicketsSearchListener(object : TicketsSearchView.TicketsSearchListener {
            override fun performSearch(freeText: String, artist: String, venue: String) {
                // The free text, venue and artist come in that order from the listener, but venue
                // is passed before artist here, and geo restriction is always None on this screen.
                mViewModel.searchShowsByParameters(
                        freeText, venue, artist, TicketsViewModel.GeoRestriction.None.literalName)
                // Parameters are set first, so the new data source that LivePagedListBuilder
                // builds after invalidation uses them. If no list has been delivered yet, value is
                // null and nothing is invalidated.
                pagedList.value?.dataSource?.invalidate()
            }

            override fun setDates(endFormatted: Calendar?, startFormatted: Calendar?) {
                // The listener hands the end date first and the view model takes start first.
                mViewModel.setStartEnd(startFormatted, endFormatted)
            }

            override fun onRangeSelected(startDate: Calendar, endDate: Calendar) {
                // The chosen range is handed back to the search view rather than straight to the
                // view model.
                tickets_search_view.setDates(startDate, endDate)
            }
        })

        setupList()
        setupClicks()
        // Runs after setupList, so pagedList and the paging status already exist if this starts a
        // search.
        tickets_search_view.setFields(intent)
    }

    private fun setupList() {
        search_results_recycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recycler_header.attachTo(search_results_recycler)
        val pagingAdapter = ShowsAdapter(false, ShowResponse.COMPARATOR, object : UpcomingShowsFragment.ShowClickListener {
            override fun onShowClick(showResponse: ShowResponse) {
                NavigationUtils.show(this@SearchResultsActivity, showResponse)
            }
        })
        // buildPagedList also creates the view model's paging status, so getPagingStatus below is
        // only non-null after this call.
        pagedList = mViewModel.buildPagedList()
        pagedList.observe(this, Observer<PagedList<ShowResponse>> {
            pagingAdapter.submitList(it)
        })
        search_results_recycler.adapter = pagingAdapter
        // With no item animator, lists swapped in after a new search appear without change
        // animations.
        search_results_recycler.itemAnimator = null

        mViewModel.getPagingStatus()?.observe(this, Observer<ShowsDataSource.PagingStatus> {
            when (it) {
                is ShowsDataSource.PagingStatus.RequestUnderway -> {
                    // The panel's search is toggled off for the first request of a search and on
                    // for later page loads.
                    tickets_search_view.toggleSearch(!it.isInitial)
                }
                is ShowsDataSource.PagingStatus.Results -> {
                    // The empty layout shows only when the first page of a search is empty; an
                    // empty later page hides it.
                    if (it.isInitial && it.isEmpty) {
                        empty_layout.visibility = View.VISIBLE
                    } else {
                        empty_layout.visibility = View.GONE
                    }
                    tickets_search_view.toggleSearch(false)
                }
                is ShowsDataSource.PagingStatus.Error -> {
                    tickets_search_view.toggleSearch(false)
                }
            }
        })
    }

    private fun setupClicks() {
        header.setBackOrCloseClickListener {
            onBackPressed()
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards every activity result to the search view with the flag set to true.
        tickets_search_view.onActivityResult(requestCode, resultCode, data, true)
    }


    override fun getLayout() = R.layout.activity_search_results

    override fun getViewModelClass() = SearchShowsViewModel::class.java

    override fun attachBaseContext(newBase: Context?) {
        // newBase is force-unwrapped, so a null context throws here.
        super.attachBaseContext(newBase!!.updateBaseContextLocale())
    }

    override fun resolveNewContent(mediaContent: MediaContent, state: PlayerState) {
        // Any new content, whatever its state, switches the list into player mode.
        enablePlayerMode()
    }

    override fun getControlViews(): List<PlayerControlView> {
        return listOf(floating_player_view)
    }

    override fun getFloatingControlView(): PlayerControlView {
        return floating_player_view
    }

    /**
     * Adds 100dp of bottom padding the first time only; the zero check keeps later calls from
     * repeating it. setPadding also sets left, top and right padding to 0.
     */
    fun enablePlayerMode() {
        if (search_results_recycler.paddingBottom == 0)
            search_results_recycler.setPadding(0, 0, 0, convertDpToPixel(100f).toInt())
    }

}
