/*
 * Reply of getListened and getLiked, holding a title plus its playlist items.
 */
package com.ixranix.android.reco99fm.splash.network.login

import com.ixranix.android.reco99fm.myMusic.PlaylistItemResponse
import com.zalrafen.infrastructure.mvvm.model.network.Response

class GetPlaylistsResponse : Response(){

    lateinit var title: String
    lateinit var items: List<PlaylistItemResponse>

}
