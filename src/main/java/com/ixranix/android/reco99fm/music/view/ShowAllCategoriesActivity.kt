/*
 * Shows a grid of promotion categories for the category id passed in the intent, under the title
 * from the intent, on a screen that also hosts the floating player controls. initView binds the
 * audio service and starts observing playback. It then picks the grid and adapter by id: three
 * columns with GenresPagedAdapter for genres, or two columns with SpecialsPagedAdapter for
 * specials. Both adapters take pages from the same view model call, buildPagedListByCategory,
 * through pagedList. A tap on any cell opens ShowAllActivity by category with that cell's
 * originalId and nameHe. A separate pagingStatus observer shows the loading animation only while
 * the first page is requested and hides it once results arrive.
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
import com.ixranix.android.reco99fm.general.utils.NavigationUtils
import com.ixranix.android.reco99fm.general.widget.HeaderView
import com.ixranix.android.reco99fm.liveradio.MediaContent
import com.ixranix.android.reco99fm.liveradio.PlayerState
import com.ixranix.android.reco99fm.music.adapter.GenresAdapter
import com.ixranix.android.reco99fm.music.adapter.GenresPagedAdapter
import com.ixranix.android.reco99fm.music.adapter.SpecialsPagedAdapter
import com.ixranix.android.reco99fm.music.data.PlaylistsDataSource
import com.ixranix.android.reco99fm.music.data.PromotionsCategoriesDataSource
import com.ixranix.android.reco99fm.music.viewmodel.MusicViewModel
import com.ixranix.android.reco99fm.music.viewmodel.ShowAllCategoriesViewModel
import com.ixranix.android.reco99fm.myMusic.PromotionsCategoriesResponse
import com.google.android.exoplayer2.ui.PlayerControlView

class ShowAllCategoriesActivity : PlayingActivity<ShowAllCategoriesViewModel>() {

    /**
     * PROMOTION_CATEGORY_ID chooses the adapter and is the key handed to buildPagedListByCategory,
     * while TITLE is only displayed in show_all_title.
     */
    companion object {
        const val PROMOTION_CATEGORY_ID = "promotion_category_id"
        const val TITLE = "title"
    }

    /**
     * Assigned by whichever of initGenresAdapter or initSpecialsAdapter runs, and read only by the
     * observe call that follows the assignment.
     */
    private lateinit var pagedList: LiveData<PagedList<PromotionsCategoriesResponse>>

    override fun getPlayerAnimationView(): LottieAnimationView =
        findViewById(R.id.player_animation)

    override fun getFloatingControlView(): PlayerControlView =
        findViewById(R.id.floating_player_view)

    /**
     * The floating player view is both the floating control and the only entry in the control
     * list.
     */
    override fun getControlViews(): List<PlayerControlView> =
        listOf(findViewById(R.id.floating_player_view))


    /**
     * Only the GENRES_ID and SPECIALS_ID categories attach an adapter. Any other id, or none, leaves the list
     * without an adapter and pagedList unset.
     */
    override fun initView() {
        bindAudioService()
        observePlayingLiveData()

        if (intent.getStringExtra(PROMOTION_CATEGORY_ID) == MusicViewModel.GENRES_ID) {
            initGenresAdapter()
        } else if (intent.getStringExtra(PROMOTION_CATEGORY_ID) == MusicViewModel.SPECIALS_ID) {
            initSpecialsAdapter()
        }

        findViewById<HeaderView>(R.id.header_view).setBackOrCloseClickListener { onBackPressed() }

        findViewById<TextView>(R.id.show_all_title).apply {
            text = intent.getStringExtra(TITLE)
        }
        // pagingStatus is nullable, so when the view model has none no observer is registered and
        // animation_view keeps whatever visibility the layout gives it.
        mViewModel.pagingStatus?.observe(this) {
            when (it) {
                is PromotionsCategoriesDataSource.PagingStatus.RequestUnderway -> {
                    // Only the initial request shows the animation, so later page loads while
                    // scrolling leave the grid uncovered; status types other than these two fall
                    // through the when with no change.
                    if (it.isInitial) {
                        findViewById<LottieAnimationView>(R.id.animation_view).visibility = View.VISIBLE
                    }
                }
                is PromotionsCategoriesDataSource.PagingStatus.Results -> {
                    findViewById<LottieAnimationView>(R.id.animation_view).visibility = View.GONE
                }
            }
        }
    }

    private fun initGenresAdapter() {
        findViewById<RecyclerView>(R.id.recycler).apply {
            // Genres use three columns, while specials use two.
            layoutManager = GridLayoutManager(this@ShowAllCategoriesActivity, 3, RecyclerView.VERTICAL, false)
        }

        val genresAdapter = GenresPagedAdapter(PromotionsCategoriesResponse.COMPARATOR, object : GenresAdapter.GenreClickListener {
            override fun onGenreClick(t: PromotionsCategoriesResponse) {
                // Opens the category screen in BY_CATEGORY mode, using the genre's originalId as
                // key and nameHe as title, with REGULAR_CATEGORY paging.
                NavigationUtils.showAll(this@ShowAllCategoriesActivity,
                    ShowAllActivity.BY_CATEGORY,
                    t.originalId,
                    t.nameHe,
                    PlaylistsDataSource.PagingType.REGULAR_CATEGORY)
            }
        })

        findViewById<RecyclerView>(R.id.recycler).apply {
            adapter = genresAdapter
        }

        val id = intent.getStringExtra(PROMOTION_CATEGORY_ID)

        // With a null id, pagedList stays uninitialised and the observe call below throws
        // UninitializedPropertyAccessException. The branch in initView only runs when the id is
        // GENRES_ID, so it is non-null there.
        id?.let {
            pagedList = mViewModel.buildPagedListByCategory(it)
        }

        // Observing with this activity as owner ties the updates to its lifecycle, and each
        // emitted PagedList replaces the adapter's current list.
        pagedList.observe(this) {
            genresAdapter.submitList(it)
        }
    }

    private fun initSpecialsAdapter() {
        findViewById<RecyclerView>(R.id.recycler).apply {
            layoutManager = GridLayoutManager(this@ShowAllCategoriesActivity, 2, RecyclerView.VERTICAL, false)
        }

        // Specials reuse GenresAdapter.GenreClickListener and navigate exactly as genres do; only
        // the adapter class and the column count differ.
        val specialsAdapter = SpecialsPagedAdapter(PromotionsCategoriesResponse.COMPARATOR, object : GenresAdapter.GenreClickListener {
            override fun onGenreClick(t: PromotionsCategoriesResponse) {
                NavigationUtils.showAll(this@ShowAllCategoriesActivity,
                    ShowAllActivity.BY_CATEGORY,
                    t.originalId,
                    t.nameHe,
                    PlaylistsDataSource.PagingType.REGULAR_CATEGORY)
            }
        })

        findViewById<RecyclerView>(R.id.recycler).apply {
            adapter = specialsAdapter
        }

        val id = intent.getStringExtra(PROMOTION_CATEGORY_ID)

        // Same guard as in initGenresAdapter, and it holds for the same reason, since this runs
        // only when the id equals SPECIALS_ID.
        id?.let {
            pagedList = mViewModel.buildPagedListByCategory(it)
        }

        pagedList.observe(this) {
            specialsAdapter.submitList(it)
        }
    }

    /**
     * The layout must hold recycler, header_view, show_all_title, animation_view, player_animation
     * and floating_player_view, because each is looked up by id with a non-null type.
     */
    override fun getLayout(): Int = R.layout.show_all_layout

    override fun getViewModelClass(): Class<ShowAllCategoriesViewModel> = ShowAllCategoriesViewModel::class.java

    override fun resolveNewContent(mediaContent: MediaContent, state: PlayerState) {

    }
}
