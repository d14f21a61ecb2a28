/*
 * Holds a list of artist entries, which must be assigned before reading.
 */
package com.ixranix.android.reco99fm.tickets

class ArtistsResponse {
    lateinit var items: List<ArtistResponse>
}
