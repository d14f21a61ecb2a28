package com.ixranix.android.reco99fm.tickets

import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList

import com.ixranix.android.reco99fm.tickets.ShowsDataSource.PagingStatus
import com.zalrafen.infrastructure.mvvm.viewmodel.BaseViewModel

import java.util.concurrent.Executors

class UpcomingShowsViewModel : BaseViewModel() {

    // One pool of fetch threads for every list built here, shut down in onCleared.
    private val executor = Executors.newFixedThreadPool(5)

    /**
     * Each call creates a new LiveData on the view model's fetch threads. Pages hold 20 items with
     * no placeholders.
     */
    fun buildUpcomingPagedList(): LiveData<PagedList<ShowResponse>> {
        val pagedListConfig = PagedList.Config.Builder()
                .setEnablePlaceholders(false)
                .setInitialLoadSizeHint(20)
                .setPageSize(20)
                .build()

        // The status follows the latest data source the factory posted, and switches over when the
        // list is invalidated.
        upcomingPagingStatus = Transformations.switchMap(upcomingDataFactory.dataSourceLiveData){
            (it.pagingStatus)
        }

        return LivePagedListBuilder(upcomingDataFactory, pagedListConfig).setFetchExecutor(executor).build()
    }

    /**
     * This is null until buildUpcomingPagedList has been called.
     */
    fun getUpcomingPagingStatus(): LiveData<PagingStatus>? {

        return upcomingPagingStatus
    }

    //Paging list and data source for tickets
    val upcomingDataFactory = UpcomingShowsDataSourceFactory()
    private var upcomingPagingStatus: LiveData<PagingStatus>? = null

    /**
     * The fetch threads end with the view model.
     */
    override fun onCleared() {
        super.onCleared()
        executor.shutdown()
    }
}
