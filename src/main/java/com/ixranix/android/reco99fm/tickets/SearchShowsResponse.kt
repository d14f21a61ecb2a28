/*
 * Network response holding the list of shows; shows throws if read before it is set.
 */
package com.ixranix.android.reco99fm.tickets

import com.zalrafen.infrastructure.mvvm.model.network.Response

class SearchShowsResponse: Response() {
    lateinit var shows: List<ShowResponse>
}
