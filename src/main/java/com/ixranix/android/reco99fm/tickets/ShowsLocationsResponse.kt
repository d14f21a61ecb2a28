/*
 * Holds the list of location items parsed from a response.
 */
package com.ixranix.android.reco99fm.tickets

class ShowsLocationsResponse {
    lateinit var items: List<ShowLocationResponse>
}
