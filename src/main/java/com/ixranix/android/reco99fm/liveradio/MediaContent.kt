/*
 * Defines the common shape of playable content (stream url, title, subtitle, image and a content
 * type) and turns any instance into a MediaMetadataCompat for the media session. Subclasses supply
 * the values, and toMediaMetadataCompat reads them through the outer this, mapping one field onto
 * several metadata keys.
 */
package com.ixranix.android.reco99fm.liveradio

import android.os.Parcelable
import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import kotlinx.parcelize.Parcelize

abstract class MediaContent : Parcelable {


    abstract val title: String?
    abstract val subTitle: String?
    abstract val url: String
    /**
     * Compared against ContentType.LiveRadio by the player logic to decide whether a live stream
     * needs reloading.
     */
    abstract val type: ContentType
    abstract val imageUrl: String?

    sealed class ContentType(val contentName: String) : Parcelable {
        // Each type is a parcelable object, so it survives inside a parcelled MediaContent;
        // contentName is a fixed label per type.
        @Parcelize
        object LiveRadio : ContentType("liveRadio")

        @Parcelize
        object Program : ContentType("program")

        @Parcelize
        object Idle : ContentType("idle")

        @Parcelize
        object OneTrack : ContentType("OneTrack")
    }

    fun toMediaMetadataCompat() : MediaMetadataCompat
    {
        // Inside apply, bare calls go to the Builder, so the content's own fields are reached as
        // this@MediaContent.
        return MediaMetadataCompat.Builder().apply {
            // Media id is taken from the builder's hash code
            putString(
                MediaMetadataCompat.METADATA_KEY_MEDIA_ID,
                hashCode()
                    .toString()
            )

            putString(
                MediaMetadataCompat.METADATA_KEY_TITLE,
                this@MediaContent.title
            )

            // subTitle fills the artist, album, display subtitle and description keys alike, and
            // null values are passed as they are.
            putString(
                MediaMetadataCompat.METADATA_KEY_ARTIST,
                this@MediaContent.subTitle
            )

            putString(
                MediaMetadataCompat.METADATA_KEY_ALBUM,
                this@MediaContent.subTitle
            )

            putString(
                MediaMetadataCompat.METADATA_KEY_MEDIA_URI,
                this@MediaContent.url
            )

            putString(
                MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI,
                this@MediaContent.imageUrl
            )

            // Marks the item as playable under a custom key, stored as a long.
            putLong(
                "com.example.android.eco.media.METADATA_KEY_ECO_FLAGS",
                MediaItem.FLAG_PLAYABLE.toLong()
            )

            putString(
                MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE,
                this@MediaContent.title
            )

            putString(
                MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE,
                this@MediaContent.subTitle
            )

            putString(
                MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION,
                this@MediaContent.subTitle
            )

            putString(
                MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI,
                this@MediaContent.imageUrl
            )

            putLong(
                MediaMetadataCompat.METADATA_KEY_DOWNLOAD_STATUS,
                MediaDescriptionCompat.STATUS_NOT_DOWNLOADED
            )
        }.build()

    }

}
