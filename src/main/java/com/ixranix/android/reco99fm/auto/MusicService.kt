/*
 * Exposes a music and live-radio catalogue to media browser clients and plays it through ExoPlayer
 * behind a MediaSessionCompat. Most collaborators are lazy properties that pull each other in, so
 * the first access in onCreate builds the session, controller, source, browse tree and player.
 * onCreate then publishes the session token, starts loading the source in a coroutine, and wires
 * player, preparer and queue navigator into a MediaSessionConnector. Browse requests wait for the
 * source before answering. Controller callbacks turn playback state into notifications and
 * foreground status, and the queue navigator seeks inside a track's positions before moving to
 * another window.
 */
package com.ixranix.android.reco99fm.auto

import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.media.MediaBrowserServiceCompat

import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.myMusic.OneTrackMediaContent
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ControlDispatcher
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator
import com.zalrafen.infrastructure.mvvm.model.network.ApiController

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Holds one session, one player and one connector for the whole service lifetime; all are released
 * in onDestroy.
 */
open class MusicService : MediaBrowserServiceCompat() {

    /**
     * A SupervisorJob keeps one failed child coroutine (a load or a notification update) from
     * cancelling the others; onDestroy cancels them all.
     */
    private val serviceJob = SupervisorJob()
    private val serviceScope = CoroutineScope(Dispatchers.Main + serviceJob)

    /**
     * Declared before use in onCreate, so the session is built once on first access.
     */
    private val mediaSession by lazy { initMediaSessionCompat() }
    /**
     * Reading browseTree also builds mediaSource and, through it, the media session.
     */
    private val browseTree by lazy { BrowseTree(applicationContext, mediaSource) }
    private val becomingNoisyReceiver by lazy { BecomingNoisyReceiver(this, mediaSession.sessionToken) }
    /**
     * getOneTrackMediaContent casts this back to EcoSource, so it must keep being built as that
     * class.
     */
    private val mediaSource: MusicSource by lazy { EcoSource(this, mediaSession) }
    private val notificationBuilder by lazy { NotificationBuilder(this) }
    private val notificationManager by lazy { NotificationManagerCompat.from(this) }
    /**
     * Touching this in onCreate builds the session and registers the callback that drives
     * notifications and foreground state.
     */
    private val mediaController by lazy {
        MediaControllerCompat(this, mediaSession).apply {
            registerCallback(MediaControllerCallback())
        }
    }

    /**
     * setAudioAttributes with true lets ExoPlayer manage audio focus, and playWhenReady makes
     * playback start as soon as the preparer has loaded media.
     */
    private val exoPlayer: ExoPlayer by lazy {
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.CONTENT_TYPE_MOVIE)
            .build()
        SimpleExoPlayer.Builder(this).setAudioAttributes(audioAttributes, true)
            .build()
            .apply {
                playWhenReady = true
            }
    }

    /**
     * Assigned in initMediaSessionConnector before the queue navigator is attached, because the
     * navigator reads its list.
     */
    private lateinit var playbackPreparer: PlaybackPreparer
    private var mediaSessionConnector: MediaSessionConnector? = null

    /**
     * True only between startForeground and stopForeground in updateNotification; onUnbind uses it
     * to decide whether the service may stop.
     */
    private var isForegroundService = false

    override fun onCreate() {
        super.onCreate()

        // the media session (built on first use) and the controller whose callback posts the notification
        mediaController

        // set the media session token
        setCurrentSessionToken()

        // load the media source content
        downloadRadioContent()

        // init the eco-exo-player-mediaSessionConnector
        initMediaSessionConnector()

    }

    // the root of the browser service
    override fun onGetRoot(
        clientPackageName: String,
        clientUid: Int,
        rootHints: Bundle?
    ): MediaBrowserServiceCompat.BrowserRoot {
        // Extras tell the browsing client that content style hints are supported and give hints
        // for browsable and playable children.
        val rootExtras = Bundle().apply {
            putBoolean("android.media.browse.CONTENT_STYLE_SUPPORTED", true)
            putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 1)
            putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", 1)
        }

        // Every client gets the same root whatever its package or uid; no client is refused.
        return BrowserRoot(ECO_BROWSABLE_ROOT, rootExtras)
    }

    // when a client unbinds
    override fun onUnbind(intent: Intent?): Boolean {
        // The service stops when the last client unbinds, unless it plays in the foreground;
        // detaching keeps the notification visible after foreground ends.
        if (!isForegroundService) {
            stopSelf()
            removeNowPlayingNotification()
        }
        return super.onUnbind(intent)
    }

    // on service destroy
    override fun onDestroy() {
        // The session, the player and the pending coroutines are released here; super.onDestroy
        // is not called.
        mediaSession.run {
            isActive = false
            release()
        }
        serviceJob.cancel()
        exoPlayer.release()
    }

    private fun removeNowPlayingNotification() {
        // DETACH leaves the notification on screen but no longer tied to the service being in the
        // foreground.
        stopForeground(Service.STOP_FOREGROUND_DETACH)
    }

    // on load children from the music service
    override fun onLoadChildren(
        parentMediaId: String,
        result: Result<MutableList<MediaBrowserCompat.MediaItem>>
    ) {
        // When whenReady returns false, detach tells the framework the result will be sent later,
        // from the callback.
        if (!mediaSource.whenReady { isInit ->
                if (isInit) {
                    // An unknown parent id gives an empty list rather than null; each item's flags
                    // come from a Long stored in its metadata, narrowed to Int.
                    val children = browseTree[parentMediaId]?.map { item ->
                        MediaBrowserCompat.MediaItem(
                            item.description,
                            item.getLong("com.example.android.eco.media.METADATA_KEY_ECO_FLAGS").toInt()
                        )
                    } ?: emptyList()
                    result.sendResult(children.toMutableList())
                } else {
                    // A failed load tells connected controllers through a session event and
                    // answers the browse request with null.
                    mediaSession.sendSessionEvent("com.example.android.eco.media.session.NETWORK_FAILURE", null)
                    result.sendResult(null)
                }
            }
        ) {
            result.detach()
        }
    }

    // return instance MediaSessionCompat
    private fun initMediaSessionCompat(): MediaSessionCompat {

        // Get the intent that launches the UI.
        val sessionIntent =  packageManager?.getLaunchIntentForPackage(packageName)

        // Build a PendingIntent that can be used to launch the UI.
        val sessionActivityPendingIntent =
            sessionIntent?.let {
                // If the package has no launch intent this stays null and the session gets no
                // activity.
                PendingIntent.getActivity(this, 0,
                    it, PendingIntent.FLAG_IMMUTABLE)
            }

        // Media button presses are delivered as a broadcast through this PendingIntent, handed to
        // the session constructor with no receiver component.
        val mediaButtonIntent = Intent(Intent.ACTION_MEDIA_BUTTON)
        val mediaButtonReceiverPendingIntent =
            PendingIntent.getBroadcast(
                this, 0,
                mediaButtonIntent, PendingIntent.FLAG_IMMUTABLE)
        // Create a new MediaSession.
        return MediaSessionCompat(this, packageName,null,mediaButtonReceiverPendingIntent).apply {
            setSessionActivity(sessionActivityPendingIntent)
            isActive = true
        }

    }

    // set the session token
    private fun setCurrentSessionToken() {
        // Publishing the token here lets browser clients connect to this session.
        sessionToken = mediaSession.sessionToken
    }

    // load the media source content in the service scope
    private fun downloadRadioContent() {
        // Runs on the main dispatcher; cancelling serviceJob in onDestroy stops a load still in
        // progress.
        serviceScope.launch {
            mediaSource.load()
        }
    }

    private fun initMediaSessionConnector() {

        // Order matters: the preparer exists before the navigator that reads its list, and
        // setPlayer links ExoPlayer's state to the session.
        mediaSessionConnector = MediaSessionConnector(mediaSession)
        playbackPreparer = PlaybackPreparer(mediaSource, exoPlayer)
        mediaSessionConnector?.setQueueNavigator(FmQueueNavigator(mediaSession))
        mediaSessionConnector?.setPlayer(exoPlayer)
        mediaSessionConnector?.setPlaybackPreparer(playbackPreparer)

    }


    private inner class FmQueueNavigator(
        mediaSession: MediaSessionCompat
    ) : TimelineQueueNavigator(mediaSession){

        /**
         * Set as a side effect of getMediaDescription, for the last window whose description was
         * requested.
         */
        private var isRadio = false
        override fun getSupportedQueueNavigatorActions(player: Player): Long {

            // For a normal track on the last window this yields SKIP_TO_QUEUE_ITEM or
            // SKIP_TO_PREVIOUS; with a next window SKIP_TO_NEXT is added, and live radio offers
            // only SKIP_TO_QUEUE_ITEM.
            return if (isRadio) PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM
                    else
                PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM or
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
                        if (player.hasNext()) PlaybackStateCompat.ACTION_SKIP_TO_NEXT else 0L

        }

        override fun getMediaDescription(player: Player, windowIndex: Int): MediaDescriptionCompat {

            // An index outside the preparer's list yields an empty description.
            val item = playbackPreparer.list.getOrNull(windowIndex)

            if (item != null) {
                // Throws if the item has no media URI in its metadata.
                val itemString = item.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI)!!
                val uri = Uri.parse(itemString)
                // The live radio URL is resolved through ApiController.onServer and compared as a
                // string with the item's URI.
                val urlString = ApiController.onServer(getString(R.string.live_radio_url))
                isRadio = (uri.toString() == urlString)
                return item.description
            }

            return MediaDescriptionCompat.Builder().build()
        }

        override fun onSkipToPrevious(player: Player, controlDispatcher: ControlDispatcher) {
            handleSkip(player, -1)
        }

        override fun onSkipToNext(player: Player, controlDispatcher: ControlDispatcher) {
            handleSkip(player, 1)
        }

        /**
         * Direction is -1 for previous and 1 for next; if the current track has in-track
         * positions, the skip seeks within it, otherwise it changes window.
         */
        private fun handleSkip(player: Player, direction: Int) {
            val index = player.currentWindowIndex
            val oneTrackMediaContent = getOneTrackMediaContent(index)
            val newPosition = getNewPosition(oneTrackMediaContent, player.currentPosition, direction)

            // -1 means no in-track position, so the skip moves to another window instead of
            // seeking inside this one (0 is the start of the track).
            if (newPosition == -1L) {
                playerMoveNext(player, direction)
            } else {
                player.seekTo(player.currentWindowIndex, newPosition)
            }
        }

        private fun getNewPosition(oneTrackMediaContent: OneTrackMediaContent?, playerCurrentPosition: Long, direction: Int): Long {
            // Without track content there are no in-track positions, so the caller falls back to
            // changing window.
            if (oneTrackMediaContent == null)
                return -1

            return if (direction < 0)
                SongPositionInPlaylist(oneTrackMediaContent).getPreviousPosition(playerCurrentPosition)
            else
                SongPositionInPlaylist(oneTrackMediaContent).getNextPosition(playerCurrentPosition)
        }

        /**
         * When there is nowhere to go in the requested direction, playback restarts at position 0
         * of window 0, e.g. next on the last window.
         */
        private fun playerMoveNext(player: Player, direction: Int) {
            if (direction > 0 && player.hasNext()) {
                player.next()
            } else if (direction <= 0 && player.hasPrevious()) {
                player.previous()
            } else {
                 player.seekTo( /* windowIndex */ 0, 0)
            }
        }

        private fun getOneTrackMediaContent(index: Int): OneTrackMediaContent? {
            val item = playbackPreparer.list.getOrNull(index)
            val uri = item?.let { Uri.parse(it.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI)!!) }
            // mediaSource is always built as EcoSource, so this cast holds.
            val ecoSource: EcoSource = mediaSource as EcoSource
            return ecoSource.getOneTrackMediaContentByUrl(uri.toString())
        }
    }

    /**
     * Both overrides launch updateNotification on the main scope, so notification and foreground
     * changes run one at a time on the main thread.
     */
    inner class MediaControllerCallback : MediaControllerCompat.Callback() {

        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            // A metadata change reuses the controller's current playback state; nothing happens if
            // there is none yet.
            mediaController.playbackState?.let { state ->
                serviceScope.launch{
                    updateNotification(state)
                }
            }
        }

        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            state?.also {
                serviceScope.launch {
                    updateNotification(it)
                }
            }
        }

        /**
         * Playing or buffering registers the noisy receiver, posts the notification and promotes
         * the service to the foreground once; any other state unregisters it, leaves the
         * foreground, stops the service on STATE_NONE and reposts or detaches the notification.
         */
        suspend fun updateNotification(state: PlaybackStateCompat) {
            val updatedState = state.state

            // Skip building a notification when state is "none".
            val notification = if (mediaController.metadata != null && updatedState != PlaybackStateCompat.STATE_NONE) {
                notificationBuilder.buildNotification(mediaSession.sessionToken)
            } else {
                null
            }

            when (updatedState) {
                PlaybackStateCompat.STATE_BUFFERING,
                PlaybackStateCompat.STATE_PLAYING -> {
                    becomingNoisyReceiver.register()

                    if (notification != null) {
                        // The same id is used for notify and startForeground, so both update one
                        // notification entry.
                        notificationManager.notify(5667342, notification)

                        if (!isForegroundService) {
                            // Starting the service keeps it alive after clients unbind, and
                            // startForeground follows at once as Android requires after
                            // startForegroundService.
                            ContextCompat.startForegroundService(
                                applicationContext,
                                Intent(applicationContext, this@MusicService.javaClass)
                            )

                            startForeground(5667342, notification)
                            isForegroundService = true
                        }
                    }
                }
                else -> {
                    becomingNoisyReceiver.unregister()

                    if (isForegroundService) {
                        // False keeps the notification shown so a paused track can still be
                        // controlled.
                        stopForeground(false)
                        isForegroundService = false

                        if (updatedState == PlaybackStateCompat.STATE_NONE) {
                            stopSelf()
                        }

                        if (notification != null) {
                            notificationManager.notify(5667342, notification)
                        } else {
                            // With no notification to show, the existing one is detached from the
                            // service.
                            removeNowPlayingNotification()
                        }
                    }
                }
            }
        }
    }
}
