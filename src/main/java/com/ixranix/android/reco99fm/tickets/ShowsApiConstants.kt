/*
 * Holds the relative paths and query-parameter names used when building the shows requests.
 * ShowsApiController returns ENDPOINT from getEndpoint, and the other values name show, search,
 * recommended and popular-artist routes plus the paging, date, location and geo filters those
 * requests accept.
 */
package com.ixranix.android.reco99fm.tickets

class ShowsApiConstants {
    companion object {
        internal const val ENDPOINT = ""
        /**
         * The placeholder in braces is spelled the same as the SHOW_ID value below.
         */
        internal const val GET_SHOW = "shows/{show_id}"
        internal const val RECOMMENDED = "shows/recommended"
        internal const val SEARCH_SHOWS = "shows/search/"
        internal const val SHOWS = "shows/"
        internal const val ARTIST = "shows/search/artist"
        internal const val VENUE = "shows/search/venue"
        internal const val SEARCH = "search/"
        internal const val QUERY_TERM = "s"
        internal const val SEARCH_TERM = "text"
        internal const val MATCH = "match"
        internal const val PAGE = "page"
        internal const val LIMIT = "limit"
        internal const val ARTIST_QUERY = "artist"
        internal const val ITEMS_PER_PAGE = "itemsPerPage"
        internal const val LOCATION = "location"
        internal const val GEO_RESTRICTION = "geoRestriction"
        internal const val START = "start"
        internal const val END = "end"
        internal const val SHOW_ID = "show_id"
        internal const val SKIP = "skip"
        internal const val POPULAR_ARTISTS = "artists/popular"
    }
}
