/*
 * Holds the path templates and query names shared by PlaylistsApi. Being const val lets them
 * appear inside Retrofit annotations, which accept only compile-time constants.
 */
package com.ixranix.android.reco99fm.myMusic

class PlaylistsApiConstants {

    companion object {
        const val SUB_MOOD_ID = "sub_mood_id"
        const val CURRENT_DAYTIME = "daytime/current"
        const val MOODS = "mood-tag/all"
        const val CATEGORY_ID = "category_id"
        const val MOODS_ONLY = "mood-tag/tags"
        const val CAR_MOODS = "mood-tag/sub-mood/car/all"
        const val MOODS_PAGING = "mood-tag/sub-mood/{$SUB_MOOD_ID}/content"
        const val PLAYLIST_ID = "playlist_id"
        /**
         * PLAYLIST_ID must be declared above (a later one is not yet initialised); this yields
         * "playlist/{playlist_id}".
         */
        const val GET_PLAYLIST = "playlist/{$PLAYLIST_ID}"
        const val SIMILAR = "playlist/{$PLAYLIST_ID}/similar"
        const val PROMOTION_PLAYLISTS = "playlist/promotion"
        const val PROMOTION_PLAYLISTS_LEAN = "playlist/promotion/lean"
        /**
         * The trailing slash is part of the request path.
         */
        const val PLAYLISTS = "playlist/"

        const val PROMOTION_TYPE_ID = "promotion_type_id"
        const val PAGE = "page"
        const val ITEMS_PER_PAGE = "itemsPerPage"
    }
}
