/*
 * Exposes the shows requests as Singles. Each public method takes the Single from the matching
 * ShowsApi call, composes it with applyTransformer for its response type, passes the result to
 * execute, and returns what execute gives back. getApiClass names ShowsApi as the interface that
 * api is typed to, and getEndpoint supplies ShowsApiConstants.ENDPOINT. No method keeps state of
 * its own, so calls can be made in any order.
 */
package com.ixranix.android.reco99fm.tickets

import com.ixranix.android.reco99fm.general.EcoApiController
import io.reactivex.Single

class ShowsApiController : EcoApiController<ShowsApi>(){
    override fun getEndpoint(): String {
        return ShowsApiConstants.ENDPOINT
    }

    /**
     * Artist and venue searches share the same argument order: query text, then page number, then
     * page size.
     */
    fun searchArtist(queryTerm: String, page: Int, itemsPerPage: Int) : Single<SearchArtistResponse> =
        api.searchArtist(queryTerm, page, itemsPerPage)
            .compose(applyTransformer<SearchArtistResponse>())
            .let { execute(it) }

    fun searchVenue(queryTerm: String, page: Int, itemsPerPage: Int) : Single<SearchVenueResponse> =
        api.searchVenue(queryTerm, page, itemsPerPage)
            .compose(applyTransformer<SearchVenueResponse>())
            .let { execute(it) }

    /**
     * Arguments reach api.searchShows in the same order they are received, so callers must keep
     * their order when passing the dates and filters.
     */
    fun searchShows(searchTerm: String, page: Int, itemsPerPage: Int, location: String, artist: String, startDate: String, endDate: String, geoRestriction: String) : Single<GetShowsResponse> =
        api.searchShows(searchTerm, page, itemsPerPage, location, artist, startDate, endDate, geoRestriction)
            .compose(applyTransformer<GetShowsResponse>())
            .let { execute(it) }

    fun getRecommended(geoRestriction: String, start: String, end: String) : Single<GetShowsResponse> =
        api.getRecommended(geoRestriction, start, end)
            .compose(applyTransformer<GetShowsResponse>())
            .let { execute(it) }

    /**
     * This is the only request here that takes no parameters.
     */
    fun getPopularArtists() : Single<SearchArtistResponse> =
        api.popularArtists()
            .compose(applyTransformer<SearchArtistResponse>())
            .let { execute(it) }

    fun getShow(id: String) : Single<GetShowResponse> =
        api.getShow(id)
            .compose(applyTransformer<GetShowResponse>())
            .let { execute(it) }

    override fun getApiClass(): Class<ShowsApi> {
        return ShowsApi::class.java
    }

}
