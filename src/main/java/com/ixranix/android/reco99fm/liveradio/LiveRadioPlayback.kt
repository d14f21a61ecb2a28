/*
 * Holds the fields of a recognized live-radio playback and turns them into a media item for the
 * player.
 */
package com.ixranix.android.reco99fm.liveradio

class LiveRadioPlayback {
    var title: String? = null
    var program_name: String? = null
    var broadcaster_name: String? = null
    var artist_name: String? = null
    var song_name: String? = null
    var image_url: String? = null

    /**
     * With song "A", artist "B", programme "P", broadcaster "Q": title "A - B", subtitle "P Q".
     * Without a song: title "P Q", subtitle empty.
     */
    fun getMediaContent(liveRadioUrl: String): LiveRadioMediaContent {
        return LiveRadioMediaContent(
                liveRadioUrl,
                if (song_name.isNullOrEmpty()) program_name + " " + broadcaster_name else song_name + " - " + artist_name,
                if (song_name.isNullOrEmpty()) "" else program_name + " " + broadcaster_name,
                imageUrl = image_url)
    }
}
