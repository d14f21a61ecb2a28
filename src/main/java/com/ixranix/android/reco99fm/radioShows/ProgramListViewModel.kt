package com.ixranix.android.reco99fm.radioShows

import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import com.zalrafen.infrastructure.mvvm.viewmodel.BaseViewModel
import java.util.concurrent.Executors

class ProgramListViewModel : BaseViewModel() {
    val dataFactory = RadioShowDataSourceFactory()
    var pagingStatus: LiveData<RadioShowDataSource.PagingStatus>? = null
        private set
    // One pool of fetch threads for every list built here, shut down in onCleared.
    private val executor = Executors.newFixedThreadPool(5)  //to control threads

    /**
     * Each call replaces pagingStatus, so observers must re-subscribe after rebuilding.
     */
    fun buildPagedList(searchTerm: String, searchDate: String, category: List<String>): LiveData<PagedList<ProgramResponse>> {
        val config = PagedList.Config.Builder()
            .setEnablePlaceholders(false)
            .setInitialLoadSizeHint(20)
            .setPageSize(20)
            .build()

        dataFactory.setSearchParameters(category, searchDate, searchTerm)

        // switchMap follows whichever data source the factory currently exposes, so status keeps
        // tracking after invalidation.
        pagingStatus = Transformations.switchMap(dataFactory.dataSourceLiveData) { it.pagingStatus }
        return LivePagedListBuilder(dataFactory, config)
                .setFetchExecutor(executor)
                .build()
    }

    /**
     * Only updates the factory's parameters; the existing paged list reloads only if the factory's
     * data source is invalidated.
     */
    fun updateSearchParameters(searchTerm: String, searchDate: String, category: List<String>) {
        dataFactory.setSearchParameters(category, searchDate, searchTerm)
    }

    /**
     * The fetch threads end with the view model.
     */
    override fun onCleared() {
        super.onCleared()
        executor.shutdown()
    }
}
