/*
 * Shows a searchable, paged list of show locations and returns the one the user picks to the
 * calling screen. initView wires everything in order: the paged list and adapter first, then
 * paging-status handling, then the debounced search box. Each search term invalidates the current
 * data source so that paging builds a new one. Tapping a row puts a parsed ShowLocation under
 * WHERE in the result intent and finishes the activity. The search subscription is held in
 * mDisposables, which onDestroy clears.
 */
package com.ixranix.android.reco99fm.tickets

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.paging.PagedList
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.general.GeneralDialog
import com.ixranix.android.reco99fm.general.extensions.hideKeyboard
import com.ixranix.android.reco99fm.general.extensions.showKeyboard
import com.ixranix.android.reco99fm.general.widget.HeaderView
import com.ixranix.android.reco99fm.liveradio.MediaContent
import com.ixranix.android.reco99fm.liveradio.PlayerState
import com.ixranix.android.reco99fm.music.view.PlayingActivity
import com.google.android.exoplayer2.ui.PlayerControlView
import com.jakewharton.rxbinding2.widget.RxTextView
import com.zalrafen.moveo_dls.widgets.list.MoveoList
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import java.util.concurrent.TimeUnit

class ShowsLocationsActivity : PlayingActivity<ShowsPlacesViewModel>() {
    private lateinit var pagedShowLocationList : LiveData<PagedList<ShowLocationResponse>>
    private lateinit var mAdapterShowsLocationShows: ShowsLocationsAdapter

    override fun resolveNewContent(mediaContent: MediaContent, state: PlayerState) {

    }

    override fun getLayout() = R.layout.activity_shows_places

    override fun initView() {
        bindAudioService()
        observePlayingLiveData()

        val placesList = findViewById<MoveoList>(R.id.places_list)
        // This must run before the search subscription below, because that subscription reads the
        // lateinit pagedShowLocationList assigned here.
        initPlacesList(placesList)

        findViewById<View>(R.id.empty_layout_alphabetic).findViewById<TextView>(R.id.empty_layout_title)
            .text = getString(R.string.no_venues_found)

        // Only Results and Error change the screen; InitialRequestUnderway and Empty are received
        // but ignored.
        mViewModel.pagingStatus?.observe(this, Observer { state ->
            when (state) {
                is ShowsPlacesDataSource.PagingStatus.InitialRequestUnderway -> {
                }
                is ShowsPlacesDataSource.PagingStatus.Results -> {
                    // The empty view shows only when the first page came back with no items, for
                    // example a search with no matches; any other result hides it again.
                    if (state.isInitial && state.isEmpty) {
                        findViewById<View>(R.id.empty_layout_alphabetic).visibility = View.VISIBLE
                    } else {
                        findViewById<View>(R.id.empty_layout_alphabetic).visibility = View.GONE
                    }
                }
                is ShowsPlacesDataSource.PagingStatus.Empty -> {
                }
                is ShowsPlacesDataSource.PagingStatus.Error -> {
                    // Shows the message produced by resolveError in the data source, once for each
                    // Error status received.
                    GeneralDialog.newInstance(
                        getString(R.string.oops),
                        state.message,
                        R.drawable.ic_sad_bunny
                    ).show(supportFragmentManager, "")
                }
            }
        })



        // skip(1) drops the event RxTextView emits at subscribe time with the field's current
        // text, so opening the screen does not restart the load. debounce waits for 500 ms of
        // quiet, so typing three letters quickly triggers one search. debounce emits off the main
        // thread, which is why observeOn is needed before touching the view model and data source.
        val disposable = RxTextView.textChangeEvents(findViewById<EditText>(R.id.et_search_show_place))
            .skip(1)
            .debounce(500, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                mViewModel.setSearchTerm(it.text().toString())
                // Invalidating the live data source makes paging call the factory's create again,
                // and create copies the search term into the new source.
                pagedShowLocationList.value?.dataSource?.invalidate()
            }
        findViewById<HeaderView>(R.id.header_view).setBackOrCloseClickListener {
            onBackPressed()
        }
        // Registered so that the clear in onDestroy stops the search subscription.
        mDisposables.add(disposable)

        findViewById<EditText>(R.id.et_search_show_place).requestFocus()
        // Focus is requested first so the keyboard, shown 500 ms later, opens on the search field.
        Handler().postDelayed({ showKeyboard(this, findViewById<EditText>(R.id.et_search_show_place)) }, 500)
    }

    override fun getPlayerAnimationView(): LottieAnimationView = findViewById(R.id.player_animation)

    override fun getFloatingControlView(): PlayerControlView = findViewById(R.id.floating_player_view)

    override fun getControlViews(): List<PlayerControlView> = listOf(findViewById(R.id.floating_player_view))

    override fun getViewModelClass(): Class<ShowsPlacesViewModel> = ShowsPlacesViewModel::class.java

    override fun onDestroy() {
        super.onDestroy()
        // Disposes the debounced search subscription so it no longer reaches the view model after
        // the activity is destroyed.
        mDisposables.clear()
    }

    private fun initPlacesList(placesList: MoveoList) {
        placesList.setLayoutManager(LinearLayoutManager(this, RecyclerView.VERTICAL, false))
        mAdapterShowsLocationShows = ShowsLocationsAdapter(
            ShowLocationResponse.COMPARATOR,
            object : ShowClickListener {
                override fun onShowClick(showLocationResponse: ShowLocationResponse) {
                    val resultIntent = Intent()
                    // The caller gets RESULT_OK with a ShowLocation built from the tapped
                    // response, read back with the WHERE key.
                    resultIntent.putExtra(WHERE, ShowLocation.CREATOR.parse(showLocationResponse))
                    setResult(Activity.RESULT_OK, resultIntent)
                    finish()
                }
            }
        )
        // Built once per activity; every new PagedList from an invalidation reaches the adapter
        // through this observer, and submitList diffs it using COMPARATOR.
        pagedShowLocationList = mViewModel.buildPagedList()
        pagedShowLocationList.observe(this, Observer { mAdapterShowsLocationShows.submitList(it) })
        placesList.setAdapter(mAdapterShowsLocationShows)
    }

    override fun onPause() {
        super.onPause()
        // Hides the keyboard whenever the screen leaves the foreground, including when a row tap
        // calls finish.
        hideKeyboard(findViewById<EditText>(R.id.et_search_show_place))
    }

    /**
     * Initialized during construction, so it already exists when initView adds to it.
     */
    val mDisposables = CompositeDisposable()

    /**
     * Passed from the activity through the adapter into each ShowLocationHolder, which reports row
     * taps through it.
     */
    interface ShowClickListener {
        fun onShowClick(showLocationResponse: ShowLocationResponse)
    }

    companion object {
        /**
         * Intent extra key under which the chosen ShowLocation is returned.
         */
        const val WHERE = "where"
    }
}
