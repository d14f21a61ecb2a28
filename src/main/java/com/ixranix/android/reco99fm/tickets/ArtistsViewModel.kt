package com.ixranix.android.reco99fm.tickets

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList

import com.ixranix.android.reco99fm.general.extensions.resolveError
import com.ixranix.android.reco99fm.music.viewmodel.PlayingViewModel

import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable

import java.util.concurrent.Executors

open class ArtistsViewModel : PlayingViewModel() {

    val dataFactory = ArtistsDataSourceFactory()
    val liveData = MutableLiveData<ArtistsViewState>()
    var pagingStatus: LiveData<ArtistsDataSource.PagingStatus>? = null
        private set

    val mApiController = ShowsApiController()
    // One pool of fetch threads for every list built here, shut down in onCleared.
    private val pool = Executors.newFixedThreadPool(5)

    /**
     * Builds a fresh paged list on each call, fetching pages on the view model's five-thread pool;
     * the first load and every later page ask for 20 artists, with no placeholders for unloaded
     * rows.
     */
    fun buildPagedList(): LiveData<PagedList<ArtistResponse>> {

        val config = PagedList.Config.Builder()
            .setEnablePlaceholders(false)
            .setInitialLoadSizeHint(20)
            .setPageSize(20)
            .build()

        // Follows whichever data source the factory currently holds, so status keeps flowing after
        // a search term replaces the source. It stays null until this method runs.
        pagingStatus = Transformations.switchMap(dataFactory.dataSourceLiveData) { dataSource ->
            dataSource.pagingStatus
        }

        return LivePagedListBuilder(dataFactory, config).setFetchExecutor(pool).build()
    }

    /**
     * Passes the term to the factory, which owns the current query.
     */
    fun setSearchTerm(searchTerm: String) {
        dataFactory.searchTerm = searchTerm
    }


    /**
     * The result is posted as view state rather than paged; Loading is posted on subscribe, before
     * any result or error.
     */
    fun getPopularArtists() {
        mApiController.getPopularArtists().subscribe(object : SingleObserver<SearchArtistResponse> {
            override fun onSuccess(response: SearchArtistResponse) {
                // postValue lets these callbacks run on any thread.
                liveData.postValue(ArtistsViewState.Results(response))
            }

            override fun onSubscribe(d: Disposable) {
                // Kept so onCleared can drop the request if the screen goes away first.
                mDisposables.add(d)
                liveData.postValue(ArtistsViewState.Loading)
            }

            override fun onError(e: Throwable) {
                liveData.postValue(ArtistsViewState.Error(e.resolveError()))
            }

        })
    }

    /**
     * Clears the disposables after the parent's cleanup so a late response no longer posts to
     * liveData, and ends the fetch threads.
     */
    override fun onCleared() {
        super.onCleared()

        mDisposables.clear()
        pool.shutdown()
    }

}
