/*
 * Parcelable playlist entry that plugs into the MediaContent hierarchy and carries the playlist's
 * songs along with the song now selected. @Parcelize generates the parcel code from the
 * constructor properties. currentSong and isLiked are var, so they can change after construction.
 * floatingPlayerTitle reads currentSong on every access to build a two-colour title.
 */
package com.ixranix.android.reco99fm.myMusic

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan

import com.ixranix.android.reco99fm.liveradio.MediaContent

import kotlinx.parcelize.Parcelize

@Parcelize
class OneTrackMediaContent(
    override val url: String,
    override val title: String?,
    override val subTitle: String? = "",
    override val type: MediaContent.ContentType,
    override val imageUrl: String?,
    val songs: List<PlaylistSongItemResponse>? = arrayListOf(),
    val id: String,
    val playlistName: String,
    var currentSong: PlaylistSongItemResponse? = null,
    val shortDescription: String? = "",
    val credit: String? = "",
    val categoryId: String? = "",
    var isLiked: Boolean = false
) : MediaContent() {

    /**
     * Builds "songName · artistName", with the name in white and the artist in grey. For "Hey" and
     * "Jo" the text is "Hey · Jo" (length 8), white covers 0..3 and grey covers 6..8. If
     * currentSong is null, the template prints "null · null".
     */
    val floatingPlayerTitle: SpannableString get() {
        val text = "${currentSong?.songName} · ${currentSong?.artistName}"
        val spannable = SpannableString(text)
        spannable.setSpan(ForegroundColorSpan(Color.WHITE), 0, currentSong?.songName?.length ?: 0, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // The grey span starts after the name and the " · " separator, so the separator itself
        // stays uncoloured.
        spannable.setSpan(ForegroundColorSpan(Color.parseColor("#7b7b7b")), "${currentSong?.songName} · ".length, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return spannable
    }

    /**
     * The label reads PlaylistItem, not the class name, and the whole songs list is printed.
     */
    override fun toString(): String {
        return "PlaylistItem(url='$url', title=$title, subTitle=$subTitle, type=$type, imageUrl=$imageUrl, songs=$songs, id='$id', playlistName='$playlistName', currentSong=$currentSong, shortDescription=$shortDescription, credit=$credit, categoryId=$categoryId, isLiked=$isLiked})"
    }

    companion object {
        const val CONTENT_NAME = "playlist"
    }
}
