/*
 * Drives the full-screen player: it binds the audio service, starts any media passed in the
 * launching intent once the service connects, and redraws labels, artwork and the like, share and
 * download controls whenever resolveNewContent is called. That method first enables or disables
 * the tagged controls for ads, then hides seek and share controls for live radio, then branches to
 * a track layout for OneTrackMediaContent or a generic layout for everything else. The view fields
 * are looked up per layout variant in initViews, so initView must run before anything reads them.
 * mDisposables holds the like and download subscriptions and is cleared whenever either is
 * rebuilt, and on destroy.
 */
package com.ixranix.android.reco99fm.music.view

import android.app.Activity
import android.os.Environment
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.view.isInvisible
import androidx.core.view.isVisible

import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.general.extensions.deepForEach
import com.ixranix.android.reco99fm.general.extensions.fireEvent
import com.ixranix.android.reco99fm.general.extensions.getAnalyticsBaseBundle
import com.ixranix.android.reco99fm.general.extensions.getSafeValue
import com.ixranix.android.reco99fm.general.extensions.setupTalAviadDownload
import com.ixranix.android.reco99fm.general.extensions.shareDynamicLink
import com.ixranix.android.reco99fm.general.extensions.startAudio
import com.ixranix.android.reco99fm.general.extensions.toDisableWhenAdIsPlaying
import com.ixranix.android.reco99fm.general.utils.NavigationUtils
import com.ixranix.android.reco99fm.liveradio.LiveRadioMediaContent
import com.ixranix.android.reco99fm.liveradio.MediaContent
import com.ixranix.android.reco99fm.liveradio.PlayerState
import com.ixranix.android.reco99fm.liveradio.TalAviadMediaContent
import com.ixranix.android.reco99fm.music.viewmodel.OpenPlayerViewModel
import com.ixranix.android.reco99fm.music.viewmodel.PlayingViewState
import com.ixranix.android.reco99fm.myMusic.OneTrackMediaContent
import com.google.android.exoplayer2.ui.PlayerControlView
import com.jakewharton.rxbinding2.view.RxView
import com.tbruyelle.rxpermissions2.RxPermissions

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import kotlinx.android.synthetic.main.activity_open_player.*

import java.io.File
import java.util.concurrent.TimeUnit

open class OpenPlayerActivity : PlayingActivity<OpenPlayerViewModel>() {

    /**
     * Holds the like-button subscription from setupPlaylistUI and the download subscriptions from
     * handleTalAviadDownload; each method clears it first, so rebuilding one also disposes
     * whatever the other had added.
     */
    val mDisposables = CompositeDisposable()

    companion object {
        const val OPEN_PLAYER_RC = 8028
        // Intent extra key for a Parcelable MediaContent that onAudioServiceConnected starts as a
        // one-item queue.
        const val DIRECT_MEDIA_CONTENT = "direct_media_content"
        // Boolean intent extra; when true, opening the playlist from this screen also returns
        // RESULT_OK and finishes it.
        const val FROM_TRACKLIST = "from_tracklist"
    }

    /**
     * These five views are bound in initViews to either the _lite (tablet) ids or the regular ids.
     */
    private lateinit var displayPlaylistSongs: ImageView
    private lateinit var playlistName: TextView
    private lateinit var songName: TextView
    private lateinit var artistName: TextView
    private lateinit var imageCredit: TextView

    /**
     * Public Downloads directory, set in initView and passed to setupTalAviadDownload.
     */
    private lateinit var externalStorageDirectory: File
    /**
     * Created with this activity in initView and passed to the download setup for runtime
     * permission requests.
     */
    private lateinit var rxPermissions: RxPermissions

    override fun getLayout(): Int {
        return R.layout.activity_open_player
    }

    override fun getViewModelClass(): Class<OpenPlayerViewModel> = OpenPlayerViewModel::class.java

    /**
     * Views are resolved before the service is bound and live data is observed, because callbacks
     * from either may touch the lateinit fields.
     */
    override fun initView() {
        super.initView()
        initViews()
        bindAudioService()
        observePlayingLiveData()

        // Selected TextViews are the ones that run a marquee, if the layout enables it, for long
        // names.
        songName.isSelected = true
        artistName.isSelected = true

        externalStorageDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        rxPermissions = RxPermissions(this)

        collapse.setOnClickListener {
            finish()
        }

        // Hides the like button while a playlist is fetched and shows it with the fetched liked
        // state; other states leave it unchanged.
        mViewModel.playingLiveData.observe(this){
            when(it){
                is PlayingViewState.FetchingPlaylist -> like_content.isVisible = false
                is PlayingViewState.PlaylistFetched -> {
                    like_content.isVisible = true
                    setLike(it.mediaContent.isLiked)
                }
            }
        }
    }

    private fun initViews(){
        // Tablets use the _lite ids; the same fields point at whichever set the layout contains.
        if(isTablet()){
            playlistName = findViewById(R.id.playlist_name_lite)
            songName = findViewById(R.id.song_name_lite)
            artistName = findViewById(R.id.artist_name_lite)
            displayPlaylistSongs = findViewById(R.id.display_playlist_songs_lite)
            imageCredit = findViewById(R.id.image_credit_lite)
        }
        else{
            playlistName = findViewById(R.id.playlist_name)
            songName = findViewById(R.id.song_name)
            artistName = findViewById(R.id.artist_name)
            displayPlaylistSongs = findViewById(R.id.display_playlist_songs)
            imageCredit = findViewById(R.id.image_credit)
        }
    }

    private fun setLike(liked: Boolean){
        // Uses the playlist-page and open-player drawables, not the big pair that setupPlaylistUI
        // sets, so whichever runs last decides the icon.
        like_content.setImageResource(if(liked) R.drawable.like_fill_playlist_page else R.drawable.like_open_player)
    }

    override fun onAudioServiceConnected() {
        super.onAudioServiceConnected()
        // Without the DIRECT_MEDIA_CONTENT extra nothing starts here; with it, the content becomes
        // a single-item queue for startAudio.
        val mediaContent = intent.getParcelableExtra<MediaContent>(DIRECT_MEDIA_CONTENT)
        if(mediaContent != null){
            startAudio(arrayListOf(mediaContent))
        }
    }

    override fun getControlViews(): List<PlayerControlView> {
        // Both this list and getPlayerToAnimate resolve open_player_control_view.
        return listOf(findViewById(R.id.open_player_control_view))
    }

    override fun getPlayerToAnimate(): PlayerControlView = findViewById(R.id.open_player_control_view)

    override fun getPlayerAnimationView(): LottieAnimationView = findViewById(R.id.player_animation)

    /**
     * setLiveRadioVisibility runs before the branch, so the branch's own download visibility
     * (hidden for tracks, tied to downloadUrl for TalAviadMediaContent) overrides it.
     */
    override fun resolveNewContent(mediaContent: MediaContent, state: PlayerState) {
        handleAdPlayingUI()
        setLiveRadioVisibility(mediaContent)
        if (mediaContent is OneTrackMediaContent) {
            setupPlaylistUI(mediaContent)
        } else {
            setupOtherUI(mediaContent)
        }
    }

    private fun setupOtherUI(mediaContent: MediaContent){
        // Title fills both the playlist and song labels; e.g. title "Morning Show" with a null
        // subTitle shows "Morning Show" as the song, hides the artist line and, on phones, leaves
        // the playlist label invisible.
        playlistName.text = mediaContent.title
        songName.text = mediaContent.title
        artistName.text = mediaContent.subTitle
        artistName.isVisible = !mediaContent.subTitle.isNullOrEmpty()
        songName.isVisible = !mediaContent.title.isNullOrEmpty()
        playlistName.isVisible = !mediaContent.title.isNullOrEmpty()
        // On phones the playlist name keeps its space but is hidden
        if(!isTablet())
            playlistName.isInvisible = true
        // Like is offered only on the track layout.
        like_content.isVisible = false

        Glide.with(this).load(mediaContent.imageUrl).transition(DrawableTransitionOptions.withCrossFade()).into(
            player_image
        )

        // The playlist button keeps its layout space but is hidden for non-track content.
        displayPlaylistSongs.isInvisible = true
        val isTalAviad = mediaContent is TalAviadMediaContent
        if(isTalAviad){
            val talAviadMediaContent = mediaContent as TalAviadMediaContent
            if(!talAviadMediaContent.credit.isNullOrEmpty()) {
                imageCredit.isVisible = true
                imageCredit.text = talAviadMediaContent.credit
            }
        }

        if(isTalAviad){
            handleTalAviadDownload(mediaContent as TalAviadMediaContent)
        }
        // Only Tal Aviad content has a program link to share; share stays visible for everything
        // except live radio, and a tap on any other non-track content shares nothing.
        share.setOnClickListener {
            (mediaContent as? TalAviadMediaContent)?.id?.let { programId ->
                fireEvent(
                    getString(R.string.share_tal_aviad),
                    mediaContent.getAnalyticsBaseBundle()
                )
                // Builds the link from the fixed program path plus programId, passing the share
                // view along.
                this@OpenPlayerActivity.shareDynamicLink("program/\u05d8\u05dc_\u05d5\u05d0\u05d1\u05d9\u05e2\u05d3", programId, getString(R.string.share_talaviad_text), share)
            }
        }
    }

    private fun handleTalAviadDownload(mediaContent: TalAviadMediaContent) {
        // Clears before rewiring, so a download started for earlier content is disposed along with
        // any like subscription in the same container.
        mDisposables.clear()
        // The button shows only when the content has a downloadUrl.
        download.isVisible = !mediaContent.downloadUrl.isNullOrEmpty()
        download.setOnClickListener {
            // Hides the button behind loading_animation until downloadDone restores it, so a
            // second tap can't start a parallel download.
            toggleDownloadLoading(true)
            val disposable = setupTalAviadDownload(mediaContent, externalStorageDirectory, rxPermissions)
            mDisposables.add(disposable)
        }
    }

    /**
     * true hides download and shows loading_animation; false does the reverse, so exactly one of
     * them is visible.
     */
    private fun toggleDownloadLoading(shouldLoad: Boolean){
        download.isVisible = !shouldLoad
        loading_animation.isVisible = shouldLoad
    }

    /**
     * Puts the download button back and hides the spinner.
     */
    override fun downloadDone() {
        toggleDownloadLoading(false)
    }

    private fun setupPlaylistUI(mediaContent: OneTrackMediaContent) {
        // throttleFirst keeps only the first tap in each 3-second window, so quick repeat taps
        // don't open the playlist screen twice.
        RxView.clicks(displayPlaylistSongs).throttleFirst(3, TimeUnit.SECONDS, AndroidSchedulers.mainThread()).subscribe {
            fireEvent(getString(R.string.player_media_playlist), mediaContent.getAnalyticsBaseBundle())
            NavigationUtils.playlistSongs(
                this,
                player_image,
                arrayListOf(mediaContent),
                false,
                mediaContent.id
            )
            // When opened from a track list, this screen reports RESULT_OK and closes after
            // launching the playlist screen.
            if(intent.getBooleanExtra(FROM_TRACKLIST, false)){
                setResult(Activity.RESULT_OK)
                finish()
            }
        }

        // Tracks never offer download, overriding what setLiveRadioVisibility set.
        download.isVisible = false
        playlistName.text = mediaContent.title

        // Skips identical text so updates for the same song don't reassign the labels.
        if(songName.text != mediaContent.currentSong?.songName)
            songName.text = mediaContent.currentSong?.songName
        if(artistName.text != mediaContent.currentSong?.artistName)
            artistName.text = mediaContent.currentSong?.artistName

        // A null currentSong hides both the song and artist labels.
        songName.isVisible = !mediaContent.currentSong?.songName.isNullOrEmpty()
        artistName.isVisible = !mediaContent.currentSong?.artistName.isNullOrEmpty()
        playlistName.isVisible = !mediaContent.title.isNullOrEmpty()

        // The later assignment wins: the label shows playlistName rather than title, and its
        // visibility follows playlistName.
        playlistName.text = mediaContent.playlistName
        playlistName.isVisible = !mediaContent.playlistName.isNullOrEmpty()

        mDisposables.clear()
        // Keeps one tap per 2 seconds and drops it when decideCanLike rejects; stored in
        // mDisposables so the next rebuild disposes it.
        val disposable = RxView.clicks(like_content)
            .throttleFirst(2, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
            .filter { decideCanLike(mediaContent) }
            .subscribe {
                fireEvent(getString(R.string.player_media_favorites), mediaContent.getAnalyticsBaseBundle())
                mViewModel.like(mediaContent.id)
            }
        mDisposables.add(disposable)

        Glide.with(this).load(mediaContent.currentSong?.bigImage).transition(DrawableTransitionOptions.withCrossFade()).into(
            player_image
        )
        // Big drawables here; setLike switches to its own pair when PlaylistFetched arrives.
        like_content.setImageResource(if(mediaContent.isLiked) R.drawable.like_fill_big else R.drawable.ic_like_holo_big)

        share.setOnClickListener {
            fireEvent(getString(R.string.player_media_share_playlist), mediaContent.getAnalyticsBaseBundle())
            shareDynamicLink("playlist", mediaContent.id, getString(R.string.share_playlist_text), share)
        }

        // Hidden but keeping its space when there are no songs, and always on tablets.
        displayPlaylistSongs.isInvisible = mediaContent.songs.isNullOrEmpty() || isTablet()
    }

    private fun setLiveRadioVisibility(mediaContent: MediaContent){
        // Live radio shows no share, skip, seek, progress, time or download controls; all other
        // content shows them.
        val isLive = mediaContent is LiveRadioMediaContent
        share.isVisible = !isLive
        exo_prev.isVisible = !isLive
        exo_next.isVisible = !isLive
        exo_ffwd.isVisible = !isLive
        exo_rew.isVisible = !isLive
        exo_progress.isVisible = !isLive
        exo_position.isVisible = !isLive
        exo_duration.isVisible = !isLive
        download.isVisible = !isLive
    }

    private fun handleAdPlayingUI(){
        // Resource string handed to toDisableWhenAdIsPlaying to decide which views it covers.
        val allowedElements = getString(R.string.skip_ad_disable)
        val root = if(isTablet()){
            findViewById<RelativeLayout>(R.id.open_player_activity_root_lite)
        }
        else{
            findViewById<RelativeLayout>(R.id.open_player_activity_root)
        }
        // Disable the tagged controls while an ad is playing
        root.deepForEach {
            if(it.toDisableWhenAdIsPlaying(allowedElements)){
                // Re-evaluated on every resolveNewContent, so tagged controls are disabled while
                // an ad plays and enabled again on the next update after it ends.
                val isEnabled = !(mViewModel.isAdPlaying().getSafeValue())
                it.isEnabled = isEnabled
            }
        }
        // Fast-forward is also dimmed to 30% alpha during ads and restored to full opacity
        // otherwise.
        exo_ffwd.alpha = if(mViewModel.isAdPlaying().getSafeValue()) 0.3f else 1.0f
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposes the like and download subscriptions together with the screen.
        mDisposables.clear()
    }

}
