/*
 * Builds a new ShowsPlacesDataSource each time paging asks, copying in the current searchTerm and
 * posting the source to dataSourceLiveData; all sources share one ShowsApiController.
 */
package com.ixranix.android.reco99fm.tickets

import androidx.lifecycle.MutableLiveData
import androidx.paging.DataSource

class ShowsLocationsDataSourceFactory: DataSource.Factory<Int, ShowLocationResponse>() {
    val showsApiController: ShowsApiController = ShowsApiController()
    private var myDataSource: ShowsPlacesDataSource? = null
    val dataSourceLiveData = MutableLiveData<ShowsPlacesDataSource>()
    var searchTerm = ""

    override fun create(): DataSource<Int, ShowLocationResponse> {
        myDataSource = ShowsPlacesDataSource(showsApiController)
        myDataSource!!.searchTerm = searchTerm
        dataSourceLiveData.postValue(myDataSource)
        return myDataSource!!
    }
}
