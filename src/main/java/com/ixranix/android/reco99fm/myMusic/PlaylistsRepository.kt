/*
 * Forwards each playlist, mood and promotion request straight to the API controller and returns
 * its Single unchanged; no method here reads or writes through the realm controller. Two methods
 * fix the paging themselves, so callers cannot choose the page or size for the promotions carousel
 * or for playlists by category.
 */
package com.ixranix.android.reco99fm.myMusic

import com.ixranix.android.reco99fm.splash.network.login.GetPlaylistsResponse
import com.zalrafen.infrastructure.mvvm.model.repository.Repository

import io.reactivex.Single

/**
 * Every request goes through the one PlaylistsApiController the base class takes from
 * getApiController() at construction.
 */
class PlaylistsRepository : Repository<PlaylistsApiController, PlaylistsRealmController>() {

    /**
     * Builds a new controller on every call; calling it again yields a separate instance, not
     * mApiController.
     */
    override fun getApiController(): PlaylistsApiController {
        return PlaylistsApiController()
    }

    override fun getRealmController(): PlaylistsRealmController {
        return PlaylistsRealmController()
    }

    fun getCurrentDayTime(): Single<DayTimeResponse> {
        return mApiController.getCurrentDayTime()
    }

    fun getMoods(): Single<MoodsResponse> {
        return mApiController.getMoods()
    }

    fun getMoodsOnly(): Single<MoodsResponse> {
        return mApiController.getMoodsOnly()
    }

    fun getCarMoods(): Single<CarMoodsResponse> {
        return mApiController.getCarMoods()
    }

    /**
     * Always requests page 1 with 8 items, e.g. getPromotionsCarouselByType("3") becomes
     * getPromotionsPlaylists("3", 1, 8); later pages are not reachable through this method.
     */
    fun getPromotionsCarouselByType(promotionTypeId: String): Single<GetPlaylistsResponse> {
        return mApiController.getPromotionsPlaylists(
            promotionTypeId,
            1,
            8
        )
    }

    fun getPromotionsCategories(
        promotionTypeId: String, page: Int, itemsPerPage: Int
    ): Single<GetPromotionsCategoriesResponse> {
        return mApiController.getPromotionsCategories(
            promotionTypeId, page, itemsPerPage
        )
    }

    fun getPromotionsCategoriesLean(
        promotionTypeId: String, page: Int, itemsPerPage: Int
    ): Single<GetPromotionsCategoriesResponse> {
        return mApiController.getPromotionsCategoriesLean(
            promotionTypeId, page, itemsPerPage
        )
    }

    fun getPlaylist(id: String): Single<SinglePlaylistResponse> {
        return mApiController.getPlaylist(
            id
        )
    }

    fun getSubMoodPlaylists(
        id: String,
        page: Int,
        perPage: Int
    ): Single<GetPlaylistsResponse> {
        return mApiController.getSubMoodPlaylists(
            id,
            page,
            perPage
        )
    }

    /**
     * Fixed to the first page of 10 playlists; use the controller's getPlaylistsByCategory
     * directly for other pages.
     */
    fun getPlaylistsByCategory(categoryId: String): Single<GetPlaylistsResponse> {
        return mApiController.getPlaylistsByCategory(
            categoryId,
            1,
            10
        )
    }

}
