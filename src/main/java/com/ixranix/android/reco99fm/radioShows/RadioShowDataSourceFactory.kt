/*
 * Creates RadioShowDataSource instances for the paging library, sharing one RadioShowApiController
 * between them and copying the current search filters into each new source. Each created source is
 * also posted to dataSourceLiveData so callers can reach its pagingStatus. Filters set here reach
 * only sources created afterwards, so a new source must be created for new filters to apply.
 */
package com.ixranix.android.reco99fm.radioShows

import androidx.lifecycle.MutableLiveData
import androidx.paging.DataSource

class RadioShowDataSourceFactory() : DataSource.Factory<Int, ProgramResponse>() {
    var category: List<String> = ArrayList()
    var searchDate: String = ""
    var searchTerm: String = ""

    private val radioShowApiController = RadioShowApiController()
    val dataSourceLiveData = MutableLiveData<RadioShowDataSource>()

    /**
     * Holds the most recently created source.
     */
    private var myDataSource: RadioShowDataSource? = null

    override fun create(): RadioShowDataSource {
        val radioShowDataSource = RadioShowDataSource(radioShowApiController)
        myDataSource = radioShowDataSource
        myDataSource?.setSearchParameters(category, searchDate, searchTerm)
        dataSourceLiveData.postValue(radioShowDataSource)
        return radioShowDataSource
    }

    /**
     * Existing sources are left unchanged; only the next create picks up these values.
     */
    fun setSearchParameters(category: List<String>, searchDate: String, searchTerm: String) {
        this.searchTerm = searchTerm
        this.searchDate = searchDate
        this.category = category
    }
}
