/*
 * Exposes the playlist, mood, day-time and promotion requests as RxJava Singles. Each method takes
 * the matching call from the base class's api of type PlaylistsApi, applies applyTransformer()
 * through compose and hands the result to execute(). Paged methods pass their id, page and
 * itemsPerPage through unchanged, with no range check done here. No state is held here beyond what
 * the base class keeps.
 */
package com.ixranix.android.reco99fm.myMusic

import com.ixranix.android.reco99fm.general.EcoApiController
import com.ixranix.android.reco99fm.splash.network.login.GetPlaylistsResponse

import io.reactivex.Single

class PlaylistsApiController : EcoApiController<PlaylistsApi>() {

    fun getCurrentDayTime(): Single<DayTimeResponse> {
        return execute(api.getCurrentDayTime().compose(applyTransformer()))
    }

    fun getMoods(): Single<MoodsResponse> {
        return execute(api.getMoods().compose(applyTransformer()))
    }

    /**
     * Returns the same MoodsResponse type as getMoods() but is built on a separate api call,
     * getMoodsOnly().
     */
    fun getMoodsOnly(): Single<MoodsResponse> {
        return execute(api.getMoodsOnly().compose(applyTransformer()))
    }

    fun getCarMoods(): Single<CarMoodsResponse> {
        return execute(api.getCarMoods().compose(applyTransformer()))
    }

    fun getPlaylistsByCategory(
        categoryId: String,
        page: Int,
        itemsPerPage: Int
    ): Single<GetPlaylistsResponse> {
        return execute(
            api.getPlaylists(
                categoryId,
                page,
                itemsPerPage
            ).compose(applyTransformer())
        )
    }

    fun getSimilar(
        playlistId: String,
        page: Int,
        itemsPerPage: Int
    ): Single<GetPlaylistsResponse> {
        return execute(
            api.getSimilar(
                playlistId,
                page,
                itemsPerPage
            ).compose(applyTransformer())
        )
    }

    fun getSubMoodPlaylists(
        subMoodId: String,
        page: Int,
        itemsPerPage: Int
    ): Single<GetPlaylistsResponse> {
        return execute(
            api.getSubMoodsPlaylists(
                subMoodId,
                page,
                itemsPerPage
            ).compose(applyTransformer())
        )
    }

    fun getPromotionsPlaylists(
        promotionsTypeId: String,
        page: Int,
        itemsPerPage: Int
    ): Single<GetPlaylistsResponse> {
        return execute(
            api.getPromotionsPlaylists(
                promotionsTypeId,
                page,
                itemsPerPage
            ).compose(applyTransformer())
        )
    }

    fun getPromotionsCategories(
        promotionsTypeId: String,
        page: Int,
        itemsPerPage: Int
    ): Single<GetPromotionsCategoriesResponse> {
        return execute(
            api.getPromotionsCategories(
                promotionsTypeId,
                page,
                itemsPerPage
            ).compose(applyTransformer())
        )
    }

    /**
     * Takes the same arguments and yields the same response type as getPromotionsCategories(), but
     * goes through the separate getPromotionsCategoriesLean() api call.
     */
    fun getPromotionsCategoriesLean(
        promotionsTypeId: String,
        page: Int,
        itemsPerPage: Int
    ): Single<GetPromotionsCategoriesResponse> {
        return execute(
            api.getPromotionsCategoriesLean(
                promotionsTypeId,
                page,
                itemsPerPage
            ).compose(applyTransformer())
        )
    }

    /**
     * The only request here without paging; it returns one SinglePlaylistResponse whose item may
     * be null.
     */
    fun getPlaylist(
        id: String
    ): Single<SinglePlaylistResponse> {
        return execute(
            api.getPlaylist(
                id
            ).compose(applyTransformer())
        )
    }

    /**
     * Overrides of the base class hooks; getApiClass() names the interface whose methods are
     * called above.
     */
    override fun getEndpoint(): String {
        return ""
    }

    override fun getApiClass(): Class<PlaylistsApi> {
        return PlaylistsApi::class.java
    }


}
