/*
 * Lists playlists related to one playlist and plays from them. initView loads pages from
 * SimilarPlaylistsViewModel.buildPagedList for the PLAYLIST_ID extra into a three-column grid
 * through PlaylistsPagedAdapter. A tap builds a play queue from the pages already held in
 * pagedList, logs an analytics event and hands the queue to playOneTracks. resolveNewContent is
 * the only method that writes the header, and initView calls it once with the MEDIA_CONTENT extra.
 */
package com.ixranix.android.reco99fm.music.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.lifecycle.LiveData
import androidx.paging.PagedList
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.general.extensions.fireEvent
import com.ixranix.android.reco99fm.general.extensions.getAnalyticsBaseBundle
import com.ixranix.android.reco99fm.general.extensions.playOneTracks
import com.ixranix.android.reco99fm.liveradio.MediaContent
import com.ixranix.android.reco99fm.liveradio.PlayerState
import com.ixranix.android.reco99fm.music.adapter.PlaylistsPagedAdapter
import com.ixranix.android.reco99fm.music.viewmodel.SimilarPlaylistsViewModel
import com.ixranix.android.reco99fm.myMusic.CarouselItem
import com.ixranix.android.reco99fm.myMusic.OneTrackMediaContent
import com.ixranix.android.reco99fm.myMusic.PlaylistItemResponse
import com.google.android.exoplayer2.ui.PlayerControlView

/**
 * Grid of playlists similar to the one given by PLAYLIST_ID. The header shows the
 * OneTrackMediaContent passed under MEDIA_CONTENT.
 */
class SimilarPlaylistsActivity : PlayingActivity<SimilarPlaylistsViewModel>() {

    /**
     * Built in initView; the click listener reads pagedList, not this adapter, when it builds the
     * queue.
     */
    private lateinit var carouselAdapter: PlaylistsPagedAdapter
    private lateinit var pagedList: LiveData<PagedList<PlaylistItemResponse>>

    companion object {
        const val PLAYLIST_ID = "playlist_id"
        const val MEDIA_CONTENT = "media_content"
    }

    override fun getPlayerAnimationView(): LottieAnimationView? =
        findViewById(R.id.player_animation)

    override fun getControlViews(): List<PlayerControlView> =
        listOf(findViewById(R.id.floating_player_view))

    override fun getFloatingControlView(): PlayerControlView =
        findViewById(R.id.floating_player_view)

    override fun initView() {
        bindAudioService()
        observePlayingLiveData()
        findViewById<RecyclerView>(R.id.recycler).apply {
            layoutManager = GridLayoutManager(this@SimilarPlaylistsActivity, 3, RecyclerView.VERTICAL, false)
        }

        carouselAdapter = PlaylistsPagedAdapter(PlaylistItemResponse.COMPARATOR, object : PlaylistsPagedAdapter.PlaylistClickListener {
            override fun onPlaylistClick(itemResponse: PlaylistItemResponse, transitionView: View) {
                // Queue the clicked playlist and every one after it
                val currentIndex = pagedList.value?.indexOf(itemResponse)
                val maxSize = pagedList.value?.size!!
                val tracks = mutableListOf<CarouselItem>()
                for (i in currentIndex!! until maxSize) {
                    pagedList.value!![i]
                        ?.carouselItem
                        ?.let {
                            tracks.add(it)
                        }
                }
                // The event carries the base bundle of the tapped item's content only, not of the
                // whole queue.
                this@SimilarPlaylistsActivity.fireEvent(
                    getString(R.string.similar_playlists_click),
                    itemResponse.carouselItem.oneTrackMediaContent.getAnalyticsBaseBundle())
                // The first queued item comes from the tapped position, so playback starts with
                // the tapped playlist and the rest follow in grid order.
                playOneTracks(tracks, tracks.first(), this@SimilarPlaylistsActivity, transitionView)
            }
        })

        findViewById<RecyclerView>(R.id.recycler).apply {
            adapter = carouselAdapter
        }

        // A PLAYLIST_ID extra is required, because without it pagedList is never assigned and the
        // observe call below throws UninitializedPropertyAccessException.
        val id = intent.getStringExtra(PLAYLIST_ID)
        id?.let {
            pagedList = mViewModel.buildPagedList(it)
        }

        pagedList.observe(this) {
            carouselAdapter.submitList(it)
        }

        findViewById<ImageView>(R.id.collapse).setOnClickListener { onBackPressed() }

        // Selecting the header text views lets them scroll as a marquee when the layout sets them
        // up for that.
        findViewById<TextView>(R.id.short_description).isSelected = true

        findViewById<TextView>(R.id.playlist_name).isSelected = true

        (intent.getParcelableExtra(MEDIA_CONTENT) as OneTrackMediaContent?)
            ?.let {
                // Fills the header at once, using the current player state, or Idle(null) when
                // none has been posted yet.
                resolveNewContent(it, mViewModel.playerLiveData.value ?: PlayerState.Idle(null))
            }
    }

    override fun resolveNewContent(mediaContent: MediaContent, state: PlayerState) {
        (mediaContent as? OneTrackMediaContent)?.let {
            findViewById<TextView>(R.id.playlist_name).text = it.title
            findViewById<TextView>(R.id.short_description).text = it.shortDescription
            // The description is hidden when it is null or empty.
            findViewById<TextView>(R.id.short_description).isVisible = !it.shortDescription.isNullOrEmpty()

            findViewById<TextView>(R.id.playlist_name).text = it.playlistName
            findViewById<TextView>(R.id.playlist_name).isVisible = it.playlistName.isNotEmpty()

            // Glide bound to the activity follows its lifecycle, and the image cross-fades in over
            // the previous one.
            Glide.with(this)
                .load(it.imageUrl)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(findViewById(R.id.player_image))
        }
    }

    override fun getViewModelClass(): Class<SimilarPlaylistsViewModel> = SimilarPlaylistsViewModel::class.java

    /**
     * The layout must hold recycler, collapse, short_description, playlist_name, player_image,
     * player_animation and floating_player_view, which are looked up by id.
     */
    override fun getLayout(): Int = R.layout.similar_playlist_layout

}
