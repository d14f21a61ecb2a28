/*
 * Shows a three-column paged grid of playlists selected by intent extras, and plays from a tapped
 * playlist onward. initView binds the audio service, builds the adapter and then takes a PagedList
 * from the view model according to CONTENT_TYPE: personal listened or liked items, or a category
 * with a paging type. Each page list is submitted to the adapter. The view model's two paging
 * status streams show a loading animation only while the first request is underway. A tap collects
 * the carousel items from the tapped position to the end of what is currently loaded and plays
 * them.
 */
package com.ixranix.android.reco99fm.music.view

import android.view.View
import android.widget.TextView
import androidx.lifecycle.LiveData
import androidx.paging.PagedList
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.general.extensions.playOneTracks
import com.ixranix.android.reco99fm.general.widget.HeaderView
import com.ixranix.android.reco99fm.liveradio.MediaContent
import com.ixranix.android.reco99fm.liveradio.PlayerState
import com.ixranix.android.reco99fm.music.adapter.PlaylistsPagedAdapter
import com.ixranix.android.reco99fm.music.data.PersonalDataSource
import com.ixranix.android.reco99fm.music.data.PlaylistsDataSource
import com.ixranix.android.reco99fm.music.viewmodel.ShowAllViewModel
import com.ixranix.android.reco99fm.myMusic.CarouselItem
import com.ixranix.android.reco99fm.myMusic.PlaylistItemResponse
import com.google.android.exoplayer2.ui.PlayerControlView

class ShowAllActivity: PlayingActivity<ShowAllViewModel>() {
    /**
     * Intent extra keys, plus LISTENED, LIKED and BY_CATEGORY as the accepted values of
     * CONTENT_TYPE.
     */
    companion object {
        const val TITLE = "title"
        const val CONTENT_TYPE = "content_type"
        const val LISTENED = "listened"
        const val LIKED = "liked"
        const val BY_CATEGORY = "by_category"
        const val CATEGORY_ID = "category_id"
        const val PAGING_TYPE = "paging_type"
    }

    private lateinit var adapter: PlaylistsPagedAdapter
    /**
     * Assigned only in the CONTENT_TYPE branches. Callers must pass LISTENED, LIKED, or
     * BY_CATEGORY together with CATEGORY_ID, or it is still unassigned when observed below.
     */
    private lateinit var pagedList: LiveData<PagedList<PlaylistItemResponse>>

    override fun getPlayerAnimationView(): LottieAnimationView {
        return findViewById(R.id.player_animation)
    }

    override fun resolveNewContent(mediaContent: MediaContent, state: PlayerState) {
    }

    override fun getFloatingControlView(): PlayerControlView {
        return findViewById(R.id.floating_player_view)
    }

    /**
     * The floating player is the only control view this screen exposes.
     */
    override fun getControlViews(): List<PlayerControlView> {
        return listOf(findViewById(R.id.floating_player_view))
    }

    override fun initView() {
        // Binds the audio service and starts watching playback before the list is built.
        bindAudioService()
        observePlayingLiveData()
        findViewById<RecyclerView>(R.id.recycler).layoutManager = GridLayoutManager(this, 3,RecyclerView.VERTICAL, false)
        adapter = PlaylistsPagedAdapter(PlaylistItemResponse.COMPARATOR, object : PlaylistsPagedAdapter.PlaylistClickListener {
            override fun onPlaylistClick(itemResponse: PlaylistItemResponse, transitionView: View) {
                // Play the clicked playlist and every loaded one after it
                val indexOfFirst = pagedList.value!!.indexOf(itemResponse)
                // Example: tapping index 2 of 10 loaded items collects indices 2 to 9. Positions
                // whose item is null are skipped.
                val endIndex = pagedList.value!!.size
                val newList = mutableListOf<CarouselItem>()
                for (i in indexOfFirst until endIndex) {
                    val carouselItem = pagedList.value!![i]?.carouselItem
                    if (carouselItem != null) {
                        newList.add(carouselItem)
                    }
                }
                // The tapped playlist is first in newList, so playback starts with it.
                playOneTracks(newList, newList.first(), this@ShowAllActivity, transitionView)
            }
        })
        findViewById<RecyclerView>(R.id.recycler).adapter = adapter
        val contentType = intent.getStringExtra(CONTENT_TYPE)
        val pagingType = intent.getStringExtra(PAGING_TYPE)
        when(contentType) {
            // The comparison is false for LISTENED and true for LIKED, so both branches share one
            // builder with a liked flag.
            LISTENED -> pagedList = mViewModel.buildPageByPersonal(contentType == LIKED)
            LIKED -> pagedList = mViewModel.buildPageByPersonal(contentType == LIKED)
            BY_CATEGORY -> {
                val categoryId = intent.getStringExtra(CATEGORY_ID)
                if (categoryId != null) {
                    // Shadows the outer pagingType and converts its label, together with the
                    // category id, into a PagingType.
                    val pagingType = PlaylistsDataSource.PagingType.fromLabel(pagingType, categoryId)
                    pagedList = mViewModel.buildPagedListByCategory(categoryId, pagingType)
                }

            }
        }
        // Each new page list is handed to the adapter, which compares items with
        // PlaylistItemResponse.COMPARATOR.
        pagedList.observe(this) { t ->
            adapter.submitList(t)
        }
        findViewById<HeaderView>(R.id.header_view).setBackOrCloseClickListener {
            onBackPressed()
        }
        findViewById<TextView>(R.id.show_all_title).text = intent.getStringExtra(TITLE)
        // Either status stream may be null, and then it is simply not observed.
        mViewModel.pagingStatus?.observe(this) { status ->
            if (status is PlaylistsDataSource.PagingStatus.RequestUnderway) {
                // Later page requests leave the animation alone. Any Results status hides it.
                if (status.isInitial)
                    findViewById<LottieAnimationView>(R.id.animation_view).visibility = View.VISIBLE
            } else if (status is PlaylistsDataSource.PagingStatus.Results) {
                findViewById<LottieAnimationView>(R.id.animation_view).visibility = View.GONE
            }
        }
        // Same loading-animation handling for the personal data source.
        mViewModel.personalPagingStatus?.observe(this) { status ->
            if (status is PersonalDataSource.PagingStatus.RequestUnderway) {
                if (status.isInitial)
                    findViewById<LottieAnimationView>(R.id.animation_view).visibility = View.VISIBLE
            } else if (status is PersonalDataSource.PagingStatus.Results) {
                findViewById<LottieAnimationView>(R.id.animation_view).visibility = View.GONE
            }
        }


    }

    /**
     * Must contain the recycler, header, title, animation and floating player views looked up
     * above.
     */
    override fun getLayout() = R.layout.show_all_layout

    override fun getViewModelClass(): Class<ShowAllViewModel> {
        return ShowAllViewModel::class.java
    }

}
