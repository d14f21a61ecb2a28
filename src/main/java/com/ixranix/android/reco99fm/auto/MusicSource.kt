package com.ixranix.android.reco99fm.auto

import android.support.v4.media.MediaMetadataCompat

/**
 * A catalog of media items for the car browser, loaded once and then read by key.
 */
interface MusicSource {

    /**
     * Loads the catalog.
     */
    suspend fun load()

    /**
     * Runs performAction with true when the catalog is ready, false when loading failed; returns
     * false if the action is kept to run later.
     */
    fun whenReady(performAction: (Boolean) -> Unit): Boolean

    fun getItem(itemKey: String): List<MediaMetadataCompat>

    /**
     * The list that holds the item with this media id.
     */
    fun findItemAndList(mediaId: String?): List<MediaMetadataCompat>
}
