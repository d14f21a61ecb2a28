/*
 * Builds the paged list of search results and holds the search parameters that feed its data
 * source factory. Each call to buildPagedList replaces pagingStatus with a switchMap over the
 * factory's current data source, so status follows whichever source replaced an invalidated one.
 * Dates set through setStartEnd are only stored, and they reach the factory at the next
 * searchShowsByParameters call, formatted as yyyy/MM/dd or as an empty string when null.
 */
package com.ixranix.android.reco99fm.tickets

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import com.ixranix.android.reco99fm.music.viewmodel.PlayingViewModel
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class SearchShowsViewModel: PlayingViewModel() {

    val  dataFactory = UpcomingShowsDataSourceFactory()
    val mLiveData = MutableLiveData<ShowViewModel.ShowViewState>()
    val formatter = SimpleDateFormat("yyyy/MM/dd")
    private var startDate: Calendar? = null
    private var endDate: Calendar? = null
    private var pagingStatus: LiveData<ShowsDataSource.PagingStatus>? = null
    // One pool of fetch threads for every list built here, shut down in onCleared.
    private val executorService: ExecutorService = Executors.newFixedThreadPool(5)


    fun buildPagedList(): LiveData<PagedList<ShowResponse>> {
        // Pages of 20 items, with an initial load of 20, and no placeholders for unloaded rows.
        val config = PagedList.Config.Builder()
                .setEnablePlaceholders(false)
                .setInitialLoadSizeHint(20)
                .setPageSize(20)
                .build()

        pagingStatus = Transformations.switchMap(dataFactory.dataSourceLiveData
        ) { input: ShowsDataSource ->
            input.pagingStatus
        }

        // Page loads run on the shared pool rather than the default fetch executor.
        return LivePagedListBuilder<Int, ShowResponse>(dataFactory, config)
                .setFetchExecutor(executorService).build()
    }

    fun getPagingStatus(): LiveData<ShowsDataSource.PagingStatus>? {
        return pagingStatus
    }

    fun setStartEnd(startDate: Calendar?, endDate: Calendar?) {
        this.startDate = startDate
        this.endDate = endDate
    }
    fun searchShowsByParameters(searchTerm: String, location: String, artist: String, geoRestriction: String) {
        // The formatted end date is passed before the formatted start date.
        dataFactory.setSearchParameters(searchTerm, location, artist, endDate?.let { formatter.format(it.time) }?: "",
                startDate?.let { formatter.format(it.time)}?: ""
                ,geoRestriction)
    }

    /**
     * The fetch threads end with the view model.
     */
    override fun onCleared() {
        super.onCleared()
        // shutdown stops the pool from taking new loads; loads already running are not
        // interrupted.
        executorService.shutdown()
    }
}
