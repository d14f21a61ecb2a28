/*
 * Shows special categories in a two-row horizontal grid and starts playback when one is tapped.
 * initView takes the activity-scoped MainViewModel, observes this fragment's MusicViewModel states
 * and the activity's states, then builds the recycler and requests the promotions. The adapter is
 * lateinit and is only assigned in setupRecycler, so a state delivered before that call would
 * throw. A tap either plays a wrapper category's own playlists or fetches playlists for the
 * category, then marks the tapped item as enabled. play turns either response into media content,
 * starts audio and opens the player.
 */
package com.ixranix.android.reco99fm.music.view

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.general.EcoProBaseFragment
import com.ixranix.android.reco99fm.general.GeneralDialog
import com.ixranix.android.reco99fm.general.extensions.resolveError
import com.ixranix.android.reco99fm.general.extensions.shuffleAudioAndStart
import com.ixranix.android.reco99fm.general.extensions.startAudio
import com.ixranix.android.reco99fm.general.utils.NavigationUtils
import com.ixranix.android.reco99fm.liveradio.MediaContent
import com.ixranix.android.reco99fm.liveradio.PlayerState
import com.ixranix.android.reco99fm.main.viewModel.MainViewModel
import com.ixranix.android.reco99fm.main.viewModel.viewState.MainViewState
import com.ixranix.android.reco99fm.music.adapter.SpecialsAdapterLite
import com.ixranix.android.reco99fm.music.viewmodel.MusicViewModel
import com.ixranix.android.reco99fm.music.viewmodel.MusicViewState
import com.ixranix.android.reco99fm.myMusic.PromotionsCategoriesResponse
import com.ixranix.android.reco99fm.splash.network.login.GetPlaylistsResponse
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.specials_layout_lite.view.*
import kotlin.random.Random

class SpecialsFragmentLite : EcoProBaseFragment<MusicViewModel>() {

    private lateinit var adapter: SpecialsAdapterLite
    /**
     * Obtained from the activity's ViewModelProviders, so it is the same instance the activity and
     * its other fragments get.
     */
    private lateinit var mActivityViewModel: MainViewModel


    override fun initView(mRootView: ViewGroup) {
        mActivityViewModel =
            ViewModelProviders.of(requireActivity()).get(MainViewModel::class.java)
        mViewModel.mLiveData.observe(this, Observer {
            when (it) {
                is MusicViewState.Specials -> {
                    // A wrapper item that arrived first stays in front of the specials.
                    adapter.update(adapter.getData().filter { item -> item.isWrapper } + it.items)
                    // Only the incoming specials are counted, not a kept wrapper item: 7 specials
                    // hide the list, and 8 show it.
                    requireView().list.visibility = if (it.items.size >= 8) View.VISIBLE else View.GONE
                    requireView().list.layoutManager!!.scrollToPosition(0)
                }
                is MusicViewState.BoazCohenLite -> {
                    // Inserted at index 0 without replacing anything, so each emission adds
                    // another item at the front.
                    adapter.addItemAt(0, it.item)
                    requireView().list.layoutManager!!.scrollToPosition(0)
                }
                is MusicViewState.Loading -> {
                }
                is MusicViewState.Error -> {
                    val title = getString(R.string.oops)
                    GeneralDialog.newInstance(
                        title,
                        it.message,
                        R.drawable.ic_sad_bunny
                    ).show(childFragmentManager, "")
                }
            }
        })
        mActivityViewModel.liveData.observe(this, Observer {
            when (it) {
                is MainViewState.PlayerReady -> {
                    // Each PlayerReady emission registers one more observer on the player
                    // LiveData, and both handled states lead to enablePlayerMode.
                    it.playerLiveData.observe(this, Observer { state ->
                        when (state) {
                            is PlayerState.Playing -> {
                                enablePlayerMode()
                            }
                            is PlayerState.NewContent -> {
                                enablePlayerMode()
                            }
                        }
                    })
                }
                is MainViewState.TopScroll -> {
                    // Scrolls to the start only when the emitted currentItem equals 1. Any other
                    // value is ignored.
                    if (it.currentItem == 1)
                        requireView().list.scrollToPosition(0)
                }
            }
        })
        setupRecycler()
        mViewModel.getTabletPromotions()

        // Runs after setupRecycler has set the layout manager. Without that, the non-null
        // assertion here would throw.
        requireView().list.layoutManager!!.scrollToPosition(0)
    }

    @SuppressLint("CheckResult")
    private fun play(
        t1: GetPlaylistsResponse?,
        t2: PromotionsCategoriesResponse?,
        isBoazCohen: Boolean = false
    ) {
        // When only one response is given, isBoazCohen must match it, because the flag alone picks
        // which argument is force-unwrapped.
        if (t1 == null && t2 == null)
            return

        val items: MutableList<MediaContent> = mutableListOf()
        val mediaItems = if (isBoazCohen)
            t2!!.playlists
        else
            t1!!.items
        mediaItems.forEach {
            // Each playlist contributes exactly one entry, its carousel item's one-track media
            // content.
            items.add(it.carouselItem.oneTrackMediaContent)
        }
        if (items.isEmpty())
            return
        // The result lies in 0 until size; with 5 items it is 0 to 4. Only the shuffle branch uses
        // it, as the starting item.
        val index = Random.nextInt(0, items.size)
        if (isBoazCohen)
            context?.startAudio(ArrayList(items))
        else
            context?.shuffleAudioAndStart(ArrayList(items), items[index])
        NavigationUtils.openPlayer(requireActivity(), true)
    }

    private fun setupRecycler() {
        // A span count of 2 with horizontal orientation lays the items out in two rows that scroll
        // sideways.
        requireView().list.layoutManager = GridLayoutManager(context, 2, RecyclerView.HORIZONTAL, false)
        adapter = SpecialsAdapterLite(object : SpecialsAdapterLite.SpecialsLiteClickListener {
            override fun onSpecialClick(t: PromotionsCategoriesResponse) {
                // Wrapper categories already carry their playlists; others fetch the first page of
                // 20 playlists for the category, and a failed fetch shows as an Error state.
                if (t.isWrapper)
                    play(null, t, true)
                else
                    mViewModel.mPlaylistsRepository.apiController.getPlaylistsByCategory(
                        t.originalId, 1, 20
                    ).subscribe(Consumer { response ->
                        play(response, null, false)
                    }, Consumer { e ->
                        mViewModel.mLiveData.value = MusicViewState.Error(e.resolveError())
                    })
                // This runs as soon as the request is issued, not when the response arrives. The
                // tapped item is marked enabled even if the fetch later fails.
                val items = adapter.getData()
                for (item in items) {
                    // Every item whose originalId equals the tapped one is enabled, and all others
                    // are disabled.
                    item.isEnabled = t.originalId == item.originalId
                }
                adapter.update(items)
            }
        })
        requireView().list.adapter = adapter
        // The adapter starts empty and is filled by the first Specials or BoazCohenLite state.
        adapter.clear()
    }

    override fun getAnalyticsName(): String {
        return "music"
    }

    override fun getLayout(): Int {
        return R.layout.specials_layout_lite
    }


    override fun getViewModelClass(): Class<MusicViewModel> {
        return MusicViewModel::class.java
    }

    fun enablePlayerMode() {
    }


}
