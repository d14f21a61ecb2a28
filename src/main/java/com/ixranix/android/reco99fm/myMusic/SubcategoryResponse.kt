/*
 * Model for one sub-category; fields default to empty text, enabled, and an empty playlist list.
 */
package com.ixranix.android.reco99fm.myMusic

class SubcategoryResponse {
    var originalId: String = ""
    var title: String = ""
    var image: String = ""
    var description: String = ""
    var playlists: List<PlaylistItemResponse> = ArrayList()
    var isEnabled: Boolean = true
}
