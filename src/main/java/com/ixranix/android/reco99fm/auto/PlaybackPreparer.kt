/*
 * Turns media-id prepare requests from the media session into an ExoPlayer playlist. Once the
 * music source is ready, it resolves a list of metadata, converts each non-null entry into a
 * MediaItem, and marks the one whose id matches the request as the start position. The resolved
 * list stays readable through list until the next request replaces it. The other prepare callbacks
 * and custom commands do nothing.
 */
package com.ixranix.android.reco99fm.auto

import android.net.Uri
import android.os.Bundle
import android.os.ResultReceiver
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import com.google.android.exoplayer2.ControlDispatcher
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.MediaMetadata
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector

private const val TAG = "MediaSessionHelper"

class PlaybackPreparer(
    private val musicSource: MusicSource,
    private val exoPlayer: ExoPlayer
) :
    MediaSessionConnector.PlaybackPreparer {
    /**
     * Replaced as a whole on each media-id request and may hold null entries, which are skipped
     * when building the playlist.
     */
    private var _list = listOf<MediaMetadataCompat?>()
    val list: List<MediaMetadataCompat?>
        get() = _list

    /**
     * Only these two actions are advertised, so media-id requests are the only ones the connector
     * is expected to route here.
     */
    override fun getSupportedPrepareActions(): Long =
        PlaybackStateCompat.ACTION_PREPARE_FROM_MEDIA_ID or
                PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID

    override fun onPrepare(playWhenReady: Boolean) = Unit

    override fun onPrepareFromMediaId(mediaId: String, playWhenReady: Boolean, extras: Bundle?) {
        musicSource.whenReady {

            // The root id plays the root's own item list; any other id is looked up so that its
            // containing list becomes the playlist.
            _list = if (mediaId == ECO_RADIO_ROOT) musicSource.getItem(ECO_RADIO_ROOT)
            else musicSource.findItemAndList(mediaId)

            // Stays 0 when no entry's id matches, so playback then starts at the first item.
            var songToPlayIndex = 0
            val mediaItems = mutableListOf<MediaItem>()
            list.forEachIndexed { index, mediaMetadata ->
                if (mediaMetadata != null) {
                    val metadata = MediaMetadata.Builder()
                        .setTitle(mediaMetadata.description.title)
                        .build()

                    val mediaItem = MediaItem.Builder()
                        .setMediaId(mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID))
                        .setUri(Uri.parse(mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI)))
                        .setMediaMetadata(metadata)
                        .build()

                    Log.d(
                        TAG,
                        "onPrepareFromMediaId: $mediaItem ${mediaItem.mediaId} ${mediaItem.mediaMetadata}"
                    )

                    mediaItems.add(
                        mediaItem
                    )

                    // If several entries share the requested id, the last match wins because the
                    // loop keeps overwriting the index.
                    if (mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) == mediaId) {
                        Log.d(
                            TAG,
                            "onPrepareFromMediaId song to play: $mediaItem ${mediaItem.mediaId} ${mediaItem.mediaMetadata} $index ${mediaItem.mediaMetadata.title}"
                        )
                        songToPlayIndex = index
                    }
                }
            }

            // The items are set before seeking so the target index exists, and prepare is called
            // last so loading starts at the chosen item with play-when-ready already on.
            exoPlayer.setMediaItems(mediaItems)
            exoPlayer.seekTo(songToPlayIndex, 0L)
            exoPlayer.playWhenReady = true
            exoPlayer.prepare()


        }
    }

    override fun onPrepareFromSearch(query: String, playWhenReady: Boolean, extras: Bundle?) {

    }

    override fun onPrepareFromUri(uri: Uri, playWhenReady: Boolean, extras: Bundle?) = Unit


    /**
     * Returning false tells the connector that no custom command was handled here.
     */
    override fun onCommand(
        player: Player,
        controlDispatcher: ControlDispatcher,
        command: String,
        extras: Bundle?,
        cb: ResultReceiver?
    ): Boolean = false


}
