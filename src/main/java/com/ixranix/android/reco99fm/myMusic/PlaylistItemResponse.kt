/*
 * Playlist entry deserialised from the API, also used as the item type of a DiffUtil-driven list.
 * carouselItem turns it into a CarouselItem, passing the chosen name, the songs sorted by start
 * and the category number as text. COMPARATOR matches rows by originalId to decide which items
 * moved, were added or were removed.
 */
package com.ixranix.android.reco99fm.myMusic

import androidx.recyclerview.widget.DiffUtil

class PlaylistItemResponse {
    var recommended: Boolean = false
    var nameEn: String = ""
    var nameHe: String = ""
    var imageMobile: String = ""
    var originalId: String = ""
    var shortDescription: String = ""
    var songList: List<PlaylistSongItemResponse> = listOf()
    var url: String = ""
    var length: Int = 0
    var credit: String = ""
    var category: Int = 0
    var isLiked: Boolean = false
    var isNew: Boolean = false


    val carouselItem: CarouselItem get() {
        return CarouselItem(originalId, name, imageMobile, url, shortDescription, getSortedSongs(), credit, category.toString(), isLiked, isNew = isNew)
    }

    /**
     * nameHe is used whenever it is non-empty, otherwise nameEn, which may itself be empty.
     */
    val name: String get() {
        return if (nameHe.isEmpty()) nameEn else nameHe
    }

    object COMPARATOR : DiffUtil.ItemCallback<PlaylistItemResponse>() {

        override fun areItemsTheSame(oldItem: PlaylistItemResponse, newItem: PlaylistItemResponse): Boolean {
            return oldItem.originalId == newItem.originalId
        }

        override fun areContentsTheSame(oldItem: PlaylistItemResponse, newItem: PlaylistItemResponse): Boolean {
            // The class does not override equals, so this compares identity. A freshly parsed
            // object with the same data counts as changed.
            return oldItem == newItem
        }

    }

    /**
     * Sorts ascending by start, and sortedWith is stable, so equal starts keep their list order.
     * For example, starts 120, 0, 60 come out 0, 60, 120. It returns a new list and leaves
     * songList untouched.
     */
    private fun getSortedSongs() = songList.sortedWith(Comparator<PlaylistSongItemResponse> { o1, o2 ->
        if (o1.start > o2.start) {
            1
        } else if (o1.start < o2.start) {
            -1
        } else {
            0
        }
    })

    override fun toString(): String {
        // songList is shown only as its size, not its contents.
        return "\nPlaylistItemResponse(recommended=$recommended, \nnameEn='$nameEn', \nnameHe='$nameHe', \nimageMobile='$imageMobile', \noriginalId='$originalId', \nshortDescription='$shortDescription', \nsongList=${songList.size}, \nurl='$url', \nlength=$length, \ncredit='$credit', \ncategory=$category, \nisLiked=$isLiked, \nisNew=$isNew\n)"
    }
}
