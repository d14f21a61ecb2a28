/*
 * Lets the user pick an artist and returns it to the caller as an activity result. A search box
 * feeds a debounced term into the view model and invalidates the paged alphabetic list, while an
 * empty box shows a separately loaded popular-artists list instead. Both lists send taps to one
 * handler that sets the result and finishes. Paging-status and view-state LiveData drive the empty
 * placeholder and the error dialogs, and new content from the inherited player adds bottom padding
 * once.
 */
package com.ixranix.android.reco99fm.tickets

import android.content.Intent
import android.os.Handler
import android.os.Parcelable
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.paging.PagedList
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.general.GeneralDialog
import com.ixranix.android.reco99fm.general.extensions.convertDpToPixel
import com.ixranix.android.reco99fm.general.extensions.hideKeyboard
import com.ixranix.android.reco99fm.general.extensions.showKeyboard
import com.ixranix.android.reco99fm.general.widget.HeaderView
import com.ixranix.android.reco99fm.liveradio.MediaContent
import com.ixranix.android.reco99fm.liveradio.PlayerState
import com.ixranix.android.reco99fm.music.view.PlayingActivity
import com.google.android.exoplayer2.ui.PlayerControlView
import com.jakewharton.rxbinding2.widget.RxTextView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import java.util.concurrent.TimeUnit

class ArtistsActivity : PlayingActivity<ArtistsViewModel>() {

    companion object {
        /**
         * Intent extra key under which the chosen artist is put into the result.
         */
        const val ARTIST = "artist"
    }

    private lateinit var mArtistsAdapter: ArtistsAdapter
    /**
     * Built once in initAlphabeticArtists; it must be set before the search subscription fires,
     * because the search handler invalidates its current data source.
     */
    private lateinit var pagedList: LiveData<PagedList<ArtistResponse>>

    /**
     * Holds the search-box subscription until onDestroy clears it.
     */
    val mDisposables = CompositeDisposable()
    /**
     * Filled from the view model's liveData Results; each result replaces the previous contents.
     */
    private lateinit var popularArtistsAdapter: PopularArtistsAdapter

    override fun getLayout(): Int = R.layout.activity_artists

    override fun getViewModelClass(): Class<ArtistsViewModel> = ArtistsViewModel::class.java

    override fun getPlayerAnimationView(): LottieAnimationView = findViewById(R.id.player_animation)

    /**
     * A one-element list with the same floating player view that getFloatingControlView returns.
     */
    override fun getControlViews(): List<PlayerControlView>? =
        listOf(findViewById<PlayerControlView>(R.id.floating_player_view))

    override fun getFloatingControlView(): PlayerControlView? = findViewById(R.id.floating_player_view)

    /**
     * Order matters here: initAlphabeticArtists builds pagedList before the search subscription
     * below is created, because that subscription's handler reads pagedList.
     */
    override fun initView() {
        bindAudioService()
        observePlayingLiveData()

        val alphabeticArtistsList = findViewById<RecyclerView>(R.id.alphabetic_artists_list)
        initAlphabeticArtists(alphabeticArtistsList)

        // The placeholder title is set once; the paging status observer below only toggles its
        // visibility.
        findViewById<View>(R.id.empty_layout_alphabetic)
            .findViewById<TextView>(R.id.empty_layout_title).text = getString(R.string.no_artists_found)

        // pagingStatus is nullable on the view model, so without it there is no placeholder
        // toggling or paging error dialog.
        mViewModel.pagingStatus?.observe(this, Observer { status ->
            when (status) {
                is ArtistsDataSource.PagingStatus.Results -> {
                    // The placeholder shows only when the first page comes back empty; an empty
                    // later page has isInitial false and hides it, so a list with results never
                    // shows it.
                    if (status.isInitial && status.isEmpty) {
                        findViewById<View>(R.id.empty_layout_alphabetic).visibility = View.VISIBLE
                    } else {
                        findViewById<View>(R.id.empty_layout_alphabetic).visibility = View.GONE
                    }
                }
                is ArtistsDataSource.PagingStatus.Error -> {
                    // The dialog shows the message already resolved by the data source; the tag is
                    // an empty string.
                    GeneralDialog.newInstance(getString(R.string.oops),
                    status.message,
                    R.drawable.ic_sad_bunny)
                        .show(supportFragmentManager, "")
                }
            }
        })
        // skip(1) drops the event RxTextView emits for the current text at subscription, so only
        // edits start a search; debounce waits for 500 ms without a change, so typing "abc"
        // quickly gives one search for "abc".
        val disp = RxTextView.textChangeEvents(findViewById<EditText>(R.id.et_search_artist))
            .skip(1)
            .debounce(500, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // An empty term shows the popular-artists heading and list; any text hides both,
                // leaving the alphabetic results.
                findViewById<TextView>(R.id.tv_popular_artists).visibility =
                    if (it.text().toString().isEmpty()) View.VISIBLE else View.GONE
                findViewById<RecyclerView>(R.id.artists_list).visibility =
                    if (it.text().toString().isEmpty()) View.VISIBLE else View.GONE
                // The term is stored before invalidating so the next data source can use it; if
                // pagedList has no value yet, nothing is invalidated.
                mViewModel.setSearchTerm(it.text().toString())
                pagedList.value?.dataSource?.invalidate()
            }
        findViewById<RecyclerView>(R.id.artists_list).layoutManager = LinearLayoutManager(
                this, LinearLayoutManager.VERTICAL, false)

        popularArtistsAdapter = PopularArtistsAdapter(object : ShowClickListener{
            override fun onShowClick(artistResponse: ArtistResponse) {
                artistClick(artistResponse)
            }
        })
        findViewById<RecyclerView>(R.id.artists_list).adapter = popularArtistsAdapter
        // Loading does nothing, Error shows a dialog, and Results clears the popular adapter
        // before adding the new items.
        mViewModel.liveData.observe(this, Observer {
            when (it) {
                is ArtistsViewState.Loading -> {

                }
                is ArtistsViewState.Error -> {
                    GeneralDialog.newInstance(getString(R.string.oops),
                        it.error,
                        R.drawable.ic_sad_bunny)
                        .show(supportFragmentManager, "")
                }
                is ArtistsViewState.Results -> {
                    popularArtistsAdapter.clear()
                    popularArtistsAdapter.update(it.result.items)
                }
            }
        })
        // The result arrives through the liveData observer registered above.
        mViewModel.getPopularArtists()
        mDisposables.add(disp)
        findViewById<HeaderView>(R.id.header_view).setBackOrCloseClickListener { onBackPressed() }
        findViewById<EditText>(R.id.et_search_artist).requestFocus()
        // The keyboard is requested 500 ms after the focus request rather than at once.
        Handler().postDelayed({
            showKeyboard(this, findViewById<EditText>(R.id.et_search_artist))
        }, 500)
    }

    /**
     * Called from both adapters: the artist is converted with Artist.parse, put under ARTIST as a
     * Parcelable, returned with RESULT_OK, and the activity finishes so the caller receives it.
     */
    private fun artistClick(artistResponse: ArtistResponse) {
        val resultIntent = Intent()
        resultIntent.putExtra(ARTIST, Artist.parse(artistResponse) as Parcelable)
        setResult(RESULT_OK, resultIntent)
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing the search subscription stops pending debounced events from touching views
        // after destruction.
        mDisposables.clear()
    }

    override fun onPause() {
        super.onPause()
        // Runs whenever the activity leaves the foreground, including after artistClick finishes
        // it.
        hideKeyboard(findViewById<EditText>(R.id.et_search_artist))
    }

    /**
     * Each PagedList the LiveData emits is submitted to the adapter, which compares items with
     * ArtistResponse.COMPARATOR.
     */
    private fun initAlphabeticArtists(alphabeticArtistsList: RecyclerView) {
        alphabeticArtistsList.layoutManager = LinearLayoutManager(
            this, LinearLayoutManager.VERTICAL, false)
        mArtistsAdapter = ArtistsAdapter(ArtistResponse.COMPARATOR, object : ShowClickListener{
            override fun onShowClick(artistResponse: ArtistResponse) {
                artistClick(artistResponse)
            }
        })
        pagedList = mViewModel.buildPagedList()
        pagedList.observe(this, Observer {
            mArtistsAdapter.submitList(it)
        })
        alphabeticArtistsList.adapter = mArtistsAdapter
    }

    /**
     * Shared by both adapters so a tap on either list reaches artistClick.
     */
    interface ShowClickListener {
        fun onShowClick(artistResponse: ArtistResponse)
    }

    /**
     * Any new content enables player mode, whatever the content or state.
     */
    override fun resolveNewContent(mediaContent: MediaContent, state: PlayerState) {
        enablePlayerMode()
    }

    private fun enablePlayerMode() {
        val contentContainer = findViewById<LinearLayout>(R.id.content_container)
        // The zero check makes this a one-time change; setPadding also resets left, top and right
        // padding to 0.
        if (contentContainer.paddingBottom == 0) {
            contentContainer.setPadding(
                0,
                0,
                0,
                convertDpToPixel(100f).toInt()
            )
        }
    }
}
