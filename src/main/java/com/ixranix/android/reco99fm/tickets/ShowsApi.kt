/*
 * Declares the Retrofit endpoints for shows, venues and artists, each returning an RxJava
 * Observable of the parsed response. Paths and query keys come from ShowsApiConstants, so a
 * renamed key there changes every request that uses it.
 */
package com.ixranix.android.reco99fm.tickets

import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface ShowsApi {
    @GET(ShowsApiConstants.SHOWS)
    fun getShows(@Query(ShowsApiConstants.PAGE) page: Int,
                 @Query(ShowsApiConstants.ITEMS_PER_PAGE) itemsPerPage: Int, @Query(ShowsApiConstants.QUERY_TERM) queryTerm: String): Observable<GetShowsResponse>

    /**
     * showId is substituted into the SHOW_ID placeholder of the GET_SHOW path.
     */
    @GET(ShowsApiConstants.GET_SHOW)
    fun getShow(@Path(ShowsApiConstants.SHOW_ID) showId: String): Observable<GetShowResponse>

    /**
     * All eight query values are non-null Strings or Ints, so every key is sent on each request,
     * even when a String is empty.
     */
    @GET(ShowsApiConstants.SEARCH_SHOWS)
    fun searchShows(
        @Query(ShowsApiConstants.SEARCH_TERM) searchTerm: String, @Query(ShowsApiConstants.PAGE) page: Int,
        @Query(ShowsApiConstants.ITEMS_PER_PAGE) itemsPerPage: Int, @Query(ShowsApiConstants.LOCATION) location: String,
        @Query(ShowsApiConstants.ARTIST_QUERY) artist: String, @Query(ShowsApiConstants.START) startDate: String, @Query(ShowsApiConstants.END) endDate: String,
        @Query(ShowsApiConstants.GEO_RESTRICTION) geoRestriction: String
    ): Observable<GetShowsResponse>

    @GET(ShowsApiConstants.RECOMMENDED)
    fun getRecommended(
        @Query(ShowsApiConstants.GEO_RESTRICTION) geoRestriction: String,
        @Query(ShowsApiConstants.START) startDate: String,
        @Query(ShowsApiConstants.END) endDate: String
    ): Observable<GetShowsResponse>


    @GET(ShowsApiConstants.POPULAR_ARTISTS)
    fun popularArtists(): Observable<SearchArtistResponse>

    /**
     * Venue and artist searches take the same term, page and page-size keys but parse into
     * different response types.
     */
    @GET(ShowsApiConstants.VENUE)
    fun searchVenue(
        @Query(ShowsApiConstants.SEARCH_TERM) searchTerm: String,
        @Query(ShowsApiConstants.PAGE) page: Int,
        @Query(ShowsApiConstants.ITEMS_PER_PAGE) itemsPerPage: Int
    ): Observable<SearchVenueResponse>

    @GET(ShowsApiConstants.ARTIST)
    fun searchArtist(
        @Query(ShowsApiConstants.SEARCH_TERM) searchTerm: String,
        @Query(ShowsApiConstants.PAGE) page: Int,
        @Query(ShowsApiConstants.ITEMS_PER_PAGE) itemsPerPage: Int
    ): Observable<SearchArtistResponse>
}
