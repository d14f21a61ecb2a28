/*
 * Network response holding the list of venue items; items throws if read before it is set.
 */
package com.ixranix.android.reco99fm.tickets

import com.zalrafen.infrastructure.mvvm.model.network.Response

class SearchVenueResponse: Response() {
    lateinit var items: List<ShowLocationResponse>
}
