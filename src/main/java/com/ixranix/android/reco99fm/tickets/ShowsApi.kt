package com.ixranix.android.reco99fm.tickets

import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface ShowsApi {
    @GET("shows/")
    fun getShows(@Query("page") page: Int,
                 @Query("itemsPerPage") itemsPerPage: Int, @Query("s") queryTerm: String): Observable<GetShowsResponse>

    @GET("shows/{show_id}")
    fun getShow(@Path("show_id") showId: String): Observable<GetShowResponse>

    @GET("shows/search/")
    fun searchShows(
        @Query("text") searchTerm: String, @Query("page") page: Int,
        @Query("itemsPerPage") itemsPerPage: Int, @Query("location") location: String,
        @Query("artist") artist: String, @Query("start") startDate: String, @Query("end") endDate: String,
        @Query("geoRestriction") geoRestriction: String
    ): Observable<GetShowsResponse>

    /**
     * Takes no paging arguments, unlike the search calls.
     */
    @GET("shows/recommended")
    fun getRecommended(
        @Query("geoRestriction") geoRestriction: String,
        @Query("start") startDate: String,
        @Query("end") endDate: String
    ): Observable<GetShowsResponse>


    @GET("artists/popular")
    fun popularArtists(): Observable<SearchArtistResponse>

    @GET("shows/search/venue")
    fun searchVenue(
        @Query("text") searchTerm: String,
        @Query("page") page: Int,
        @Query("itemsPerPage") itemsPerPage: Int
    ): Observable<SearchVenueResponse>

    @GET("shows/search/artist")
    fun searchArtist(
        @Query("text") searchTerm: String,
        @Query("page") page: Int,
        @Query("itemsPerPage") itemsPerPage: Int
    ): Observable<SearchArtistResponse>
}
