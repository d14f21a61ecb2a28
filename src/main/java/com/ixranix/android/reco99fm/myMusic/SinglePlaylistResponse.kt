/*
 * Network response carrying one playlist item, which stays null until filled in.
 */
package com.ixranix.android.reco99fm.myMusic

import com.zalrafen.infrastructure.mvvm.model.network.Response

class SinglePlaylistResponse : Response() {

    var item: PlaylistItemResponse? = null
}
