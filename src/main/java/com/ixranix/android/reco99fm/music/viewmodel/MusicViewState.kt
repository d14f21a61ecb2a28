/*
 * Lists every state MusicViewModel pushes into its LiveData: Loading, Error, and one data state
 * per screen section. Each data state carries that section's items, and the carousel states also
 * carry the id they were requested with.
 */
package com.ixranix.android.reco99fm.music.viewmodel

import com.ixranix.android.reco99fm.myMusic.CarouselItem
import com.ixranix.android.reco99fm.myMusic.PromotionsCategoriesResponse
import com.ixranix.android.reco99fm.splash.network.login.GetPlaylistsResponse

/**
 * sealed class for the different states the View could be in.
 */
sealed class MusicViewState {
    /**
     * Holds the message already resolved from the Throwable, not the Throwable itself.
     */
    class Error(val message: String) : MusicViewState()
    object Loading : MusicViewState()

    class Hits(
        val hits: ArrayList<CarouselItem>,
        val id: String
    ) : MusicViewState()

    class GenreData(
        val t: GetPlaylistsResponse,
        val category: PromotionsCategoriesResponse
    ) : MusicViewState()

    class Genres(
        val genres: List<PromotionsCategoriesResponse>
    ) : MusicViewState()

    class Specials(
        val items: List<PromotionsCategoriesResponse>
    ) : MusicViewState()

    class BoazCohen(
        val boazCohens: ArrayList<CarouselItem>,
        val id: String
    ) : MusicViewState()

    /**
     * Holds one wrapper item instead of a carousel list, together with the carousel id it was
     * built from.
     */
    class BoazCohenLite(
        val item : PromotionsCategoriesResponse,
        val id: String
    ) : MusicViewState()

    class HitsDecade(
        val hitsDecade: ArrayList<CarouselItem>, val title: String,
        val id: String
    ) : MusicViewState()
}
