/*
 * Shows music subcategories in a horizontally scrolling two-row grid and turns a tap on one into
 * shuffled playback of its tracks. initView gets the MainViewModel shared with the hosting
 * activity, then observes the fragment's own view model. An Auto state refills the grid, and a
 * SubMoodFetched state picks a random start track, queues all tracks and opens the player. Loading
 * starts only when the activity view model reports MainIsReady. carMusicAdapter is lateinit and
 * assigned in setupRecycler, so that must happen before any Auto state or tap reaches it.
 */
package com.ixranix.android.reco99fm.music.view

import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.general.EcoProBaseFragment
import com.ixranix.android.reco99fm.general.extensions.shuffleAudioAndStart
import com.ixranix.android.reco99fm.general.utils.NavigationUtils
import com.ixranix.android.reco99fm.liveradio.MediaContent
import com.ixranix.android.reco99fm.liveradio.PlayerState
import com.ixranix.android.reco99fm.main.viewModel.MainViewModel
import com.ixranix.android.reco99fm.main.viewModel.viewState.MainViewState
import com.ixranix.android.reco99fm.music.adapter.MusicAdapter
import com.ixranix.android.reco99fm.myMusic.MyMusicViewModel
import com.ixranix.android.reco99fm.myMusic.MyMusicViewState
import com.ixranix.android.reco99fm.myMusic.SubcategoryResponse
import kotlin.random.Random

class MusicFragmentLite : EcoProBaseFragment<MyMusicViewModel>() {

    /**
     * Read both by the Auto observer and by the tap listener, which edits its data in place.
     */
    private lateinit var carMusicAdapter: MusicAdapter

    /**
     * Scoped to the hosting activity, so it shares state with the activity's other observers.
     */
    private lateinit var mActivityViewModel: MainViewModel

    override fun getViewModelClass(): Class<MyMusicViewModel> = MyMusicViewModel::class.java

    override fun initView(mRootView: ViewGroup){
        val activity = requireActivity()
        mActivityViewModel = ViewModelProviders.of(activity).get(MainViewModel::class.java)

        mViewModel.mLiveData.observe(this, Observer { state ->
            when (state) {
                is MyMusicViewState.Auto -> {
                    carMusicAdapter.clear()
                    carMusicAdapter.update(state.data)
                    // The grid is shown only when there are at least 8 subcategories: 7 items
                    // gives GONE, 8 gives VISIBLE.
                    requireView().findViewById<RecyclerView>(R.id.list).visibility = if(state.data.size < 8) View.GONE else View.VISIBLE
                }

                is MyMusicViewState.SubMoodFetched -> {
                    // Each fetched item supplies one track, its carousel item's
                    // oneTrackMediaContent.
                    val tracks: List<MediaContent> = state.items.map { it.carouselItem.oneTrackMediaContent }
                    // Needed because Random.nextInt(0, 0) would throw on an empty list.
                    if (tracks.isEmpty()) return@Observer
                    // The upper bound is exclusive, so 5 tracks give an index from 0 to 4.
                    val index: Int = Random.nextInt(0, tracks.size)
                    val trackToPlay = tracks[index]
                    // The whole list is queued, and the randomly chosen track is where playback
                    // starts.
                    activity.shuffleAudioAndStart(ArrayList(tracks), trackToPlay)
                    NavigationUtils.openPlayer(activity, true)
                }
            }
        })

        mActivityViewModel.liveData.observe(this, Observer { state ->
            when (state) {
                is MainViewState.PlayerReady -> state.playerLiveData.observe(this, Observer { playerState ->
                    when (playerState) {
                        is PlayerState.Playing ->
                            enablePlayerMode()
                        is PlayerState.NewContent -> {
                            enablePlayerMode()
                        }
                    }
                })
                is MainViewState.MainIsReady -> {
                    Log.d("mainIsReady", "mainIsReady")
                    // The data requested here comes back through mLiveData as an Auto state.
                    mViewModel.initTabletMusicData()
                }
                is MainViewState.TopScroll -> {
                    // Only a TopScroll with currentItem 1 resets this list. Any other value is
                    // ignored.
                    if (state.currentItem == 1)
                        requireView().findViewById<RecyclerView>(R.id.list).scrollToPosition(0)
                }
            }
        })

        setupRecycler()
        // The non-null assertion relies on setupRecycler having just set the layout manager.
        requireView().findViewById<RecyclerView>(R.id.list).layoutManager!!.scrollToPosition(0)
    }

    private fun setupRecycler() {
        // Stops one touch sequence from being split across two grid items at once.
        requireView().findViewById<RecyclerView>(R.id.list).isMotionEventSplittingEnabled = false
        // With HORIZONTAL orientation the span count of 2 means two rows that scroll sideways.
        requireView().findViewById<RecyclerView>(R.id.list).layoutManager = GridLayoutManager(context, 2, RecyclerView.HORIZONTAL, false)
        carMusicAdapter = MusicAdapter(object : MusicAdapter.MusicClickListener {
            override fun onMusicClick(t: SubcategoryResponse) {
                // Marks only the tapped subcategory, matched by originalId, as enabled, then
                // pushes the same list back. The playlist request's result arrives as
                // SubMoodFetched.
                var data = carMusicAdapter.data
                data.forEach { subCategory ->
                    subCategory.isEnabled = t.originalId == subCategory.originalId
                }
                carMusicAdapter.update(data)
                mViewModel.getSubmoodPlaylists(t, 30)
            }
        })

        requireView().findViewById<RecyclerView>(R.id.list).adapter = carMusicAdapter
        // The grid stays empty until the first Auto state fills it.
        carMusicAdapter.clear()
    }

    override fun getLayout(): Int = R.layout.music_layout_lite

    fun enablePlayerMode() {

    }

    override fun getAnalyticsName(): String = "music"



}
