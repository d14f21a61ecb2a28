/*
 * Builds a paged list of playlists similar to one id, twenty per page, fetched on a private
 * five-thread pool. The id is written to a shared factory as both its paging type and its id
 * before the builder runs. onCleared runs the base cleanup and then stops the pool.
 */
package com.ixranix.android.reco99fm.music.viewmodel

import android.annotation.SuppressLint
import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import com.ixranix.android.reco99fm.music.data.PlaylistsDataSource
import com.ixranix.android.reco99fm.music.data.PlaylistsDataSourceFactory
import com.ixranix.android.reco99fm.myMusic.PlaylistItemResponse
import java.util.concurrent.Executors

class SimilarPlaylistsViewModel : PlayingViewModel() {


    val dataFactory: PlaylistsDataSourceFactory =
        PlaylistsDataSourceFactory()

    private var pagingStatus: LiveData<PlaylistsDataSource.PagingStatus>? = null

    // One pool of fetch threads for every list built here, shut down in onCleared.
    private val service = Executors.newFixedThreadPool(5)

    @SuppressLint("RxSubscribeOnError", "RxLeakedSubscription")
    fun buildPagedList(id: String): LiveData<PagedList<PlaylistItemResponse>> {


        //================ getAll playlists with pagination ===============
        val config = PagedList.Config.Builder()
            .setEnablePlaceholders(false)
            .setInitialLoadSizeHint(20)
            .setPageSize(20)
            .build()


        // Both fields carry the same id, and a later call replaces them on this single factory.
        dataFactory.pagingType = PlaylistsDataSource.PagingType.Similar(id)
        dataFactory.id = id


        // Tracks the status of each new data source the factory emits and is kept only within this
        // class.
        pagingStatus =
            Transformations.switchMap(dataFactory.dataSourceLiveData) {
                it.pagingStatus
            }

        return LivePagedListBuilder(dataFactory, config)
            .setFetchExecutor(service)
            .build()
    }

    /**
     * The fetch threads end with the view model.
     */
    override fun onCleared() {
        super.onCleared()
        service.shutdown()
    }

}
