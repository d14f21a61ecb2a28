/*
 * Immutable carousel entry with nullable fields and defaults, including a random id. It can be
 * turned into one-track media content for playback.
 */
package com.ixranix.android.reco99fm.myMusic

import com.ixranix.android.reco99fm.liveradio.MediaContent

import java.util.UUID

class CarouselItem(
    val id: String? = UUID.randomUUID().toString(),
    val name: String? = "",
    val image: String? = "",
    val url: String? = "",
    val shortDescription: String? = "",
    val songs: List<PlaylistSongItemResponse>? = arrayListOf(),
    val credit: String? = "",
    val categoryId: String? = "",
    val isLiked: Boolean = false,
    val isPlaceholder: Boolean = false,
    val isNew: Boolean = false
) {

    /**
     * Built fresh on each read. A null url or id becomes an empty string, and the name doubles as
     * the playlist name.
     */
    val oneTrackMediaContent: OneTrackMediaContent get() {
        return OneTrackMediaContent(
            url ?: "", name, type = MediaContent.ContentType.OneTrack, imageUrl = image,
            songs = songs, id = id ?: "", playlistName = name ?: "", currentSong = getCurrentSong(), shortDescription = shortDescription,
            credit = credit, categoryId = categoryId, isLiked = isLiked

        )
    }

    /**
     * With null or empty songs, a song is built from the item's own name, image and id; otherwise
     * the first song is used.
     */
    private fun getCurrentSong() : PlaylistSongItemResponse {
        return if (songs.isNullOrEmpty()) PlaylistSongItemResponse(name, image, id ?: "") else {
            songs.first()
        }
    }
}
