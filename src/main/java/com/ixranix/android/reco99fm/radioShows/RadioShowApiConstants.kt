/*
 * Holds the relative paths and the query and path parameter names shared by RadioShowApi and
 * RadioShowApiController.
 */
package com.ixranix.android.reco99fm.radioShows

class RadioShowApiConstants {
    companion object {
        const val ENDPOINT = ""
        const val GET_PROGRAMS = "programs/"
        const val GET_PROGRAM = "programs/program/{id}"
        const val PAGE = "page"
        const val ITEMS_PER_PAGE = "itemsPerPage"
        const val CATEGORY_ID = "category_id"
        const val DATE_FILTER = "date_filter"
        const val NAME_FILTER = "name_filter"
        const val ID = "id"
    }
}
