/*
 * Shows one playlist's page inside the shared playing screen. Part of the setup runs right away:
 * it reads the list of contents and the selected id from the Intent, fires the page event, loads
 * the cached cover and asks the view model for the playlist. The rest, in initializeSafely, runs
 * once: either at once, or after the shared-element enter animation, with a 3-second timer as a
 * fallback. After that, each resolveNewContent call either fills the page from the matching
 * OneTrackMediaContent or clears the "now playing" marks. Like results come back through
 * playingLiveData, and ad playback turns off tagged views and back navigation.
 */
package com.ixranix.android.reco99fm.music.view

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.general.extensions.deepForEach
import com.ixranix.android.reco99fm.general.extensions.fireEvent
import com.ixranix.android.reco99fm.general.extensions.getAnalyticsBaseBundle
import com.ixranix.android.reco99fm.general.extensions.getPlayer
import com.ixranix.android.reco99fm.general.extensions.getSafeValue
import com.ixranix.android.reco99fm.general.extensions.shareDynamicLink
import com.ixranix.android.reco99fm.general.extensions.shuffleAudioAndStart
import com.ixranix.android.reco99fm.general.extensions.toDisableWhenAdIsPlaying
import com.ixranix.android.reco99fm.general.utils.NavigationUtils
import com.ixranix.android.reco99fm.liveradio.MediaContent
import com.ixranix.android.reco99fm.liveradio.PlayerState
import com.ixranix.android.reco99fm.music.adapter.PlaylistSongsAdapter
import com.ixranix.android.reco99fm.music.viewmodel.PlayingViewState
import com.ixranix.android.reco99fm.music.viewmodel.PlaylistViewModel
import com.ixranix.android.reco99fm.myMusic.OneTrackMediaContent
import com.ixranix.android.reco99fm.myMusic.PlaylistSongItemResponse
import com.google.android.exoplayer2.ui.PlayerControlView
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.Observable
import kotlinx.android.synthetic.main.playlist_layout.*
import java.util.concurrent.TimeUnit

class PlaylistActivity : PlayingActivity<PlaylistViewModel>() {
    override fun getViewModelClass() = PlaylistViewModel::class.java
    override fun getControlViews() = listOf<PlayerControlView>(
            findViewById(R.id.control_view), findViewById(R.id.floating_player_view))

    /**
     * Intent extra keys: the parcelable list of contents, the id of the one to show, and whether
     * the page opens with a shared-element transition.
     */
    companion object {
        const val MEDIA_CONTENTS = "media_content"
        const val CURRENT_MEDIA_CONTENT_ID = "current_media_content_id"
        const val SHOULD_SHARE_ELEMENT = "should_share_element"
    }

    private lateinit var adapter: PlaylistSongsAdapter
    private lateinit var currentMediaContent: OneTrackMediaContent
    private lateinit var currentMediaContents: ArrayList<OneTrackMediaContent>
    /**
     * Set by initializeSafely so that its body runs only once, even though the timer, the enter
     * animation and initView can all call it.
     */
    private var initialized = false
    private var shouldShareElement = false

    override fun getLayout() = R.layout.playlist_layout

    /**
     * With a shared element, setup waits for onEnterAnimationComplete, so views are not filled
     * during the transition. The 3-second timer also calls initializeSafely, so setup still
     * happens if that callback never arrives; the flag makes the later call do nothing.
     */
    override fun initView() {
        initializeByMediaContent()
        shouldShareElement = intent?.getBooleanExtra(SHOULD_SHARE_ELEMENT, false) ?: false
        if (!shouldShareElement)
            initializeSafely()

        Observable.timer(3, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
            .subscribe { initializeSafely() }
    }

    private fun initializeByMediaContent() {
        findCurrentMediaContent()
        eventsManager.fireEvent(getString(R.string.playlist_page_event), currentMediaContent.getAnalyticsBaseBundle())
        Glide.with(this).load(currentMediaContent.imageUrl).onlyRetrieveFromCache(true).into(player_image)
        mViewModel.getPlaylist(currentMediaContent.id)
    }

    /**
     * Precondition: the list must hold an item whose id equals the CURRENT_MEDIA_CONTENT_ID extra.
     * If none matches, currentMediaContent stays unset and reading it in initializeByMediaContent
     * throws. If several match, the last one wins because the loop does not stop early.
     */
    private fun findCurrentMediaContent() {
        currentMediaContents =
            intent?.getParcelableArrayListExtra(MEDIA_CONTENTS) ?: ArrayList<OneTrackMediaContent>()
        val contentId = intent?.getStringExtra(CURRENT_MEDIA_CONTENT_ID)
        currentMediaContents.forEach {
            if (it.id == contentId)
                currentMediaContent = it
        }
    }

    override fun onBackPressed() {
        // While an ad is playing, back presses are ignored.
        if (mViewModel.isAdPlaying().getSafeValue()) return
        super.onBackPressed()
        // The content and the floating player are hidden once the activity starts to leave.
        content_container.visibility = View.GONE
        floating_player_view.visibility = View.GONE
    }

    override fun onEnterAnimationComplete() {
        super.onEnterAnimationComplete()
        if (shouldShareElement)
            initializeSafely()
    }

    private fun initializeSafely() {
        if (initialized) return
        initialized = true
        content_container.visibility = View.VISIBLE
        bindAudioService()
        observePlayingLiveData()
        collapse.setOnClickListener { onBackPressed() }
        setupRecycler()
        enableMarquee()

        // LikeSuccess and PlaylistFetched only change the like icon when their id is this page's
        // playlist. FetchingPlaylist hides the icon until the fetch returns.
        mViewModel.playingLiveData.observe(this) {
            when (it) {
                is PlayingViewState.LikeSuccess -> updateCurrentContentByLike(it.id, it.isLiked)
                is PlayingViewState.PlaylistFetched -> updateCurrentContentByLike(it.mediaContent.id, it.mediaContent.isLiked)
                is PlayingViewState.FetchingPlaylist -> like_content.visibility = View.GONE
            }
        }
        // The page is filled once with the current player state, or Idle(null) if none has been
        // posted yet, so it does not wait for the next player event.
        resolveNewContent(currentMediaContent, mViewModel.playerLiveData.value ?: PlayerState.Idle(null))
        mViewModel.playerLiveData.getPlayer()
    }

    private fun updateCurrentContentByLike(id: String, isLiked: Boolean) {
        if (id != currentMediaContent.id) return
        like_content.visibility = View.VISIBLE
        currentMediaContent.isLiked = isLiked
        setLike(isLiked)
    }

    private fun enableMarquee() {
        short_description.isSelected = true
        playlist_name.isSelected = true
    }

    private fun setupRecycler() {
        playlist_songs_recycler.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        // A new adapter is always created, but it is only attached if the recycler has none;
        // initializeSafely running once keeps the two the same.
        adapter = PlaylistSongsAdapter()
        if (playlist_songs_recycler.adapter == null)
            playlist_songs_recycler.adapter = adapter
    }

    override fun resolveNewContent(mediaContent: MediaContent, state: PlayerState) {
        // Any content other than this page's playlist (another type or another id) only clears the
        // playing marks and detaches the control view. For example, if currentMediaContent.id is
        // "a" and a OneTrackMediaContent with id "b" arrives, the first branch runs.
        if (mediaContent !is OneTrackMediaContent || currentMediaContent.id != mediaContent.id) {
            clearCurrentlyPlaying()
            control_view?.player = null
        } else {
            setRecyclerData(mediaContent.songs)
            attachLikeToMediaContent(mediaContent)
            // Glide.with rejects a destroyed activity, so the image and the later UI steps are
            // skipped after destruction.
            if (isDestroyed) return
            Glide.with(this).load(mediaContent.imageUrl).onlyRetrieveFromCache(true).into(player_image)
            attachTextsToMediaContent(mediaContent)
            attachClickListenersToMediaContent(mediaContent)
            attachControlViewToPlayerIfNeeded()
        }
        // Runs in both branches, so ad state is applied whichever content arrived.
        handleAdPlaying()
    }

    private fun handleAdPlaying() {
        val condition = getString(R.string.skip_ad_disable)
        // Walks the whole view tree. Views that match the skip_ad_disable condition get isEnabled
        // = false while an ad plays and true otherwise.
        playlist_layout_root.deepForEach {
            if (it.toDisableWhenAdIsPlaying(condition)) {
                it.isEnabled = !mViewModel.isAdPlaying().getSafeValue()
            }
        }
    }

    private fun clearCurrentlyPlaying() {
        val currentlyPlaying = adapter.data
        currentlyPlaying.forEach { playlistSongItemResponse -> playlistSongItemResponse.isCurrentlyPlaying = false }
        adapter.notifyDataSetChanged()
    }

    private fun attachControlViewToPlayerIfNeeded() {
        // The main control view is only bound to the player when this playlist is the one playing.
        if (isCurrentlyPlayingContent(currentMediaContent.id))
            control_view.setPlayer(mViewModel.playerLiveData.getPlayer())
    }

    private fun attachClickListenersToMediaContent(mediaContent: OneTrackMediaContent) {
        similar_playlists_image.setOnClickListener {
            NavigationUtils.similarPlaylists(this, mediaContent.id, mediaContent)
            fireEvent(getString(R.string.similar_playlist_event), currentMediaContent.getAnalyticsBaseBundle())
        }
        share_playlist.setOnClickListener {
            shareDynamicLink("playlist", mediaContent.id, getString(R.string.share_playlist_text), share_playlist)
            fireEvent(getString(R.string.share_playlist_event), mediaContent.getAnalyticsBaseBundle())
        }
        exo_play.setOnClickListener {
            // With no ad, the whole list is shuffled and playback starts from this playlist.
            // During an ad, the tap only resumes the existing player.
            if (!mViewModel.isAdPlaying().getSafeValue()) {
                shuffleAudioAndStart(currentMediaContents, currentMediaContent)
            } else {
                mViewModel.playerLiveData.getPlayer()?.play()
            }
        }
    }

    private fun attachTextsToMediaContent(mediaContent: OneTrackMediaContent) {
        // The text is only set when it changed, so the running marquee on these selected views is
        // not reset.
        if (playlist_name.text != mediaContent.playlistName)
            playlist_name.text = mediaContent.playlistName
        if (short_description.text != mediaContent.shortDescription)
            short_description.text = mediaContent.shortDescription
        short_description.visibility =
            if (mediaContent.shortDescription.isNullOrEmpty()) View.GONE else View.VISIBLE
        playlist_name.visibility = if (mediaContent.playlistName.isEmpty()) View.GONE else View.VISIBLE
        image_credit.text = mediaContent.credit
        image_credit.visibility = if (mediaContent.credit.isNullOrEmpty()) View.GONE else View.VISIBLE
        setLike(mediaContent.isLiked)
    }

    private fun setLike(isLiked: Boolean) {
        like_content.setImageResource(if (isLiked) R.drawable.like_fill_playlist_page else R.drawable.like_playlist_page)
    }

    val mDisposables = CompositeDisposable()
    private fun attachLikeToMediaContent(mediaContent: OneTrackMediaContent) {
        // Removes the earlier click subscription first, so each resolveNewContent leaves exactly
        // one like handler, bound to the latest content.
        mDisposables.clear()
        // throttleFirst keeps the first tap in each 2-second window and drops the rest. The filter
        // drops taps when decideCanLike returns false, so neither the event nor the request is
        // sent.
        val like = RxView.clicks(like_content)
            .throttleFirst(2, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
            .filter { mediaContent.decideCanLike() }
            .subscribe {
                fireEvent(getString(R.string.add_to_favorites), mediaContent.getAnalyticsBaseBundle())
                mViewModel.like(mediaContent.id)
            }
        mDisposables.add(like)
    }

    private fun setRecyclerData(songs: List<PlaylistSongItemResponse>?) {
        // The old songs are cleared first, so update does not add to a stale list.
        adapter.clear()
        adapter.update(songs)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // When OpenPlayerActivity returns RESULT_OK, this page closes as well.
        if (requestCode == OpenPlayerActivity.OPEN_PLAYER_RC && resultCode == Activity.RESULT_OK)
            finish()
    }

    override fun getPlayerAnimationView(): LottieAnimationView = player_animation
    override fun getFloatingControlView(): PlayerControlView = floating_player_view
    override fun onDestroy() {
        super.onDestroy()
        // Stops the like click subscription so it does not outlive the activity.
        mDisposables.clear()
    }
}
