/*
 * Playlist category response holding only originalId, which defaults to empty.
 */
package com.ixranix.android.reco99fm.myMusic

class PlaylistCategoryResponse {

    var originalId: String = ""
}
