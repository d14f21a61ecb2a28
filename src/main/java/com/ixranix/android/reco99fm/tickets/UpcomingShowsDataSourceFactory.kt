package com.ixranix.android.reco99fm.tickets

import androidx.lifecycle.MutableLiveData
import androidx.paging.DataSource

/**
 * Creates the data sources for the tickets paging list
 */
class UpcomingShowsDataSourceFactory: DataSource.Factory<Int, ShowResponse>() {

    /**
     * This holds the most recently created source, which is also posted to dataSourceLiveData.
     */
    private var myDataSource: ShowsDataSource? = null
    val dataSourceLiveData = MutableLiveData<ShowsDataSource>()
    val showsApiController = ShowsApiController()

    var isOtherShows: Boolean = false
    //Search parameters
    var searchTerm = ""
    var location = ""
    var artist = ""
    var endDate = ""
    var startDate = ""
    var geoRestriction: String = TicketsViewModel.GeoRestriction.Israel.literalName

    var showToExclude = ""

    /**
     * Paging calls create again after each invalidation. Each new source copies the current search
     * fields, so a parameter change only takes effect once the list is invalidated.
     */
    override fun create(): ShowsDataSource {
        myDataSource = ShowsDataSource(showsApiController)

        myDataSource!!.setSearchParameters(searchTerm, location, artist, endDate, startDate, geoRestriction, isOtherShows)
        myDataSource!!.showToExclude = showToExclude

        // postValue is used because create may run off the main thread. Observers see the new
        // source asynchronously, not before it is returned.
        dataSourceLiveData.postValue(myDataSource!!)

        return myDataSource!!
    }

    /**
     * Sets the search parameters used by the data sources created afterwards.
     * @param searchTerm The term to search with
     * @param location The location to search with
     * @param artist Artist name to search with
     * @param endDate The last date to include in the search
     * @param startDate The first date to include in the search
     * @param geoRestriction Limit the search to IL (local shows only) or ABROAD (global shows only) or NONE (no limit)
     */
    fun setSearchParameters(searchTerm: String, location: String, artist: String, endDate: String, startDate: String,geoRestriction:String) {

        this.searchTerm = searchTerm
        this.location = location
        this.artist = artist
        this.endDate = endDate
        this.startDate = startDate
        this.geoRestriction = geoRestriction
        this.isOtherShows = isOtherShows
    }

}
