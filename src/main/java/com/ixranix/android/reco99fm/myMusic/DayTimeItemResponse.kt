/*
 * Time-of-day greeting texts and their playlists; playlists must be assigned before it is
 * accessed.
 */
package com.ixranix.android.reco99fm.myMusic

class DayTimeItemResponse {
    var welcomeTitle: String = ""
    var title: String = ""
    var subTitle: String = ""
    lateinit var playlists: List<PlaylistItemResponse>
}
