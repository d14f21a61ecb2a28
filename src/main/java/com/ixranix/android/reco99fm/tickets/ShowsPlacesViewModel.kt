package com.ixranix.android.reco99fm.tickets

import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList

import com.ixranix.android.reco99fm.music.viewmodel.PlayingViewModel

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Exposes a paged list of show locations. The paging status follows whichever data source the
 * factory currently holds.
 */
open class ShowsPlacesViewModel : PlayingViewModel() {

    var pagingStatus: LiveData<ShowsPlacesDataSource.PagingStatus>? = null
        private set

    val dataFactory = ShowsLocationsDataSourceFactory()
    // One pool of fetch threads for every list built here, shut down in onCleared.
    private val executor: ExecutorService = Executors.newFixedThreadPool(5)

    /**
     * Prepares the paged list using the [ShowsLocationsDataSourceFactory]
     */
    fun buildPagedList(): LiveData<PagedList<ShowLocationResponse>> {
        val pagedListConfig = PagedList.Config.Builder().setEnablePlaceholders(false)
            .setInitialLoadSizeHint(20)
            .setPageSize(20)
            .build()

        // switchMap re-subscribes to each new data source the factory publishes. Status keeps
        // flowing after the list is invalidated and a fresh source replaces the old one.
        pagingStatus = Transformations.switchMap(
            dataFactory.dataSourceLiveData
        ) { source -> source.pagingStatus }

        return LivePagedListBuilder(dataFactory, pagedListConfig)
            .setFetchExecutor(executor)
            .build()
    }

    /**
     * Sets the given term to be searched for locations
     */
    fun setSearchTerm(searchTerm: String) {
        // The term is kept by the factory and takes effect on the data sources it creates.
        dataFactory.searchTerm = searchTerm
    }

    /**
     * The fetch threads end with the view model.
     */
    override fun onCleared() {
        super.onCleared()
        executor.shutdown()
    }
}
