/*
 * Builds a new ArtistsDataSource whenever the paging library asks, all sharing one
 * ShowsApiController. Each source gets the current searchTerm when created, so changes only apply
 * to sources created later.
 */
package com.ixranix.android.reco99fm.tickets

import androidx.lifecycle.MutableLiveData
import androidx.paging.DataSource

class ArtistsDataSourceFactory: DataSource.Factory<Int, ArtistResponse>() {

    private var myDataSource: ArtistsDataSource? = null

    val showsApiController = ShowsApiController()

    var searchTerm: String = ""

    val dataSourceLiveData = MutableLiveData<ArtistsDataSource>()

    override fun create(): DataSource<Int, ArtistResponse> {
        myDataSource = ArtistsDataSource(showsApiController)
        myDataSource!!.searchTerm = searchTerm
        // Each new source is also published through dataSourceLiveData.
        dataSourceLiveData.postValue(myDataSource)
        return myDataSource!!
    }
}
