/*
 * Network response carrying the artists that getPopularArtists posts as Results.
 */
package com.ixranix.android.reco99fm.tickets

import com.zalrafen.infrastructure.mvvm.model.network.Response

class SearchArtistResponse : Response() {
    lateinit var items: List<ArtistResponse>
}
