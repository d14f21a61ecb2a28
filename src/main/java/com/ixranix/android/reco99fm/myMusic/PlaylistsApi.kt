/*
 * Retrofit interface for the playlist and mood endpoints, with paths and parameter names taken
 * from PlaylistsApiConstants. Each path is relative to the base URL of the Retrofit instance that
 * creates it. Each call returns an RxJava Observable that sends its GET only when subscribed. The
 * paged calls take page and itemsPerPage as query parameters.
 */
package com.ixranix.android.reco99fm.myMusic

import com.ixranix.android.reco99fm.splash.network.login.GetPlaylistsResponse

import io.reactivex.Observable

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface PlaylistsApi {

    @GET(PlaylistsApiConstants.CURRENT_DAYTIME)
    fun getCurrentDayTime(): Observable<DayTimeResponse>

    @GET(PlaylistsApiConstants.MOODS)
    fun getMoods(): Observable<MoodsResponse>

    @GET(PlaylistsApiConstants.MOODS_ONLY)
    fun getMoodsOnly(): Observable<MoodsResponse>

    @GET(PlaylistsApiConstants.CAR_MOODS)
    fun getCarMoods(): Observable<CarMoodsResponse>

    /**
     * subMoodId fills the {sub_mood_id} segment. For example, "42" with page 1 and 20 per page
     * becomes mood-tag/sub-mood/42/content?page=1&itemsPerPage=20.
     */
    @GET(PlaylistsApiConstants.MOODS_PAGING)
    fun getSubMoodsPlaylists(
        @Path(PlaylistsApiConstants.SUB_MOOD_ID) subMoodId: String,
        @Query(PlaylistsApiConstants.PAGE) page: Int,
        @Query(PlaylistsApiConstants.ITEMS_PER_PAGE) itemsPerPage: Int
    ): Observable<GetPlaylistsResponse>

    @GET(PlaylistsApiConstants.GET_PLAYLIST)
    fun getPlaylist(@Path(PlaylistsApiConstants.PLAYLIST_ID) playlistId: String): Observable<SinglePlaylistResponse>

    /**
     * The playlistId goes into the path before /similar, paged the same way as the other list
     * calls.
     */
    @GET(PlaylistsApiConstants.SIMILAR)
    fun getSimilar(
        @Path(PlaylistsApiConstants.PLAYLIST_ID) playlistId: String,
        @Query(PlaylistsApiConstants.PAGE) page: Int,
        @Query(PlaylistsApiConstants.ITEMS_PER_PAGE) itemsPerPage: Int
    ): Observable<GetPlaylistsResponse>

    /**
     * The subMoodId argument is sent under the promotion_type_id query name.
     */
    @GET(PlaylistsApiConstants.PROMOTION_PLAYLISTS)
    fun getPromotionsPlaylists(
        @Query(PlaylistsApiConstants.PROMOTION_TYPE_ID) subMoodId: String,
        @Query(PlaylistsApiConstants.PAGE) page: Int,
        @Query(PlaylistsApiConstants.ITEMS_PER_PAGE) itemsPerPage: Int
    ): Observable<GetPlaylistsResponse>

    /**
     * This uses the same endpoint and query as getPromotionsPlaylists; only the type Gson parses
     * the body into differs.
     */
    @GET(PlaylistsApiConstants.PROMOTION_PLAYLISTS)
    fun getPromotionsCategories(
        @Query(PlaylistsApiConstants.PROMOTION_TYPE_ID) subMoodId: String,
        @Query(PlaylistsApiConstants.PAGE) page: Int,
        @Query(PlaylistsApiConstants.ITEMS_PER_PAGE) itemsPerPage: Int
    ): Observable<GetPromotionsCategoriesResponse>

    /**
     * This hits the lean path with the same query parameters and the same response type as
     * getPromotionsCategories.
     */
    @GET(PlaylistsApiConstants.PROMOTION_PLAYLISTS_LEAN)
    fun getPromotionsCategoriesLean(
        @Query(PlaylistsApiConstants.PROMOTION_TYPE_ID) subMoodId: String,
        @Query(PlaylistsApiConstants.PAGE) page: Int,
        @Query(PlaylistsApiConstants.ITEMS_PER_PAGE) itemsPerPage: Int
    ): Observable<GetPromotionsCategoriesResponse>

    /**
     * PLAYLISTS ends in a slash, so the path is playlist/ followed by the category_id, page and
     * itemsPerPage query.
     */
    @GET(PlaylistsApiConstants.PLAYLISTS)
    fun getPlaylists(
        @Query(PlaylistsApiConstants.CATEGORY_ID) categoryId: String,
        @Query(PlaylistsApiConstants.PAGE) page: Int,
        @Query(PlaylistsApiConstants.ITEMS_PER_PAGE) itemsPerPage: Int
    ): Observable<GetPlaylistsResponse>
}
