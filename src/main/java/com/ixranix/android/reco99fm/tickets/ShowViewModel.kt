/*
 * Builds a paged list of one artist's shows, leaving one show out, and exposes the loading status
 * of whichever data source backs that list. buildPagedList writes its settings into the shared
 * factory, and the list fetches pages on a five-thread pool that onCleared shuts down.
 */
package com.ixranix.android.reco99fm.tickets

import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import com.ixranix.android.reco99fm.music.viewmodel.PlayingViewModel
import java.util.concurrent.Executors

class ShowViewModel : PlayingViewModel() {
    val dataFactory = UpcomingShowsDataSourceFactory()
    /**
     * Stays null until buildPagedList runs, and each call replaces it.
     */
    var pagingStatus: LiveData<ShowsDataSource.PagingStatus>? = null
        private set
    // One pool of fetch threads for every list built here, shut down in onCleared.
    private val pagingExecutor = Executors.newFixedThreadPool(5)

    fun buildPagedList(
        artist: String,
        showToExcludeId: String
    ): LiveData<PagedList<ShowResponse>> {
        // Pages of 20 items with no placeholders, so the list size grows only as pages arrive.
        val pagingConfig = PagedList.Config.Builder()
            .setEnablePlaceholders(false)
            .setInitialLoadSizeHint(20)
            .setPageSize(20)
            .build()
        dataFactory.artist = artist
        dataFactory.geoRestriction = TicketsViewModel.GeoRestriction.None.literalName
        dataFactory.isOtherShows = true
        dataFactory.showToExclude = showToExcludeId
        // switchMap follows the status LiveData of the latest data source the factory publishes,
        // dropping the previous one when a new source appears.
        pagingStatus = Transformations.switchMap(dataFactory.dataSourceLiveData,
            ShowsDataSource::pagingStatus)
        return LivePagedListBuilder(dataFactory, pagingConfig)
            .setFetchExecutor(pagingExecutor).build()
    }

    /**
     * The fetch threads end with the view model.
     */
    override fun onCleared() {
        super.onCleared()
        pagingExecutor.shutdown()
    }

    sealed class ShowViewState {
        class Success(val items: List<ShowResponse>) : ShowViewState()
        class Error(message: String) : ShowViewState()
        object Loading : ShowViewState()
    }
}
