/*
 * Builds paged playlist lists from two factories, one keyed by id and paging type and one by a
 * liked flag. Each build call writes its settings onto its factory, re-points the matching status
 * LiveData, and returns PagedList pages of 20. Fetches run on one shared five-thread pool, which
 * onCleared shuts down.
 */
package com.ixranix.android.reco99fm.music.viewmodel

import android.annotation.SuppressLint
import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import com.ixranix.android.reco99fm.music.data.PersonalDataSource
import com.ixranix.android.reco99fm.music.data.PersonalDataSourceFactory
import com.ixranix.android.reco99fm.music.data.PlaylistsDataSource
import com.ixranix.android.reco99fm.music.data.PlaylistsDataSourceFactory
import com.ixranix.android.reco99fm.myMusic.PlaylistItemResponse
import java.util.concurrent.Executors

class ShowAllViewModel : PlayingViewModel() {


    /**
     * One factory instance backs every list from buildPagedListByCategory, so a second call
     * overwrites the id and paging type it holds.
     */
    val dataFactory: PlaylistsDataSourceFactory =
        PlaylistsDataSourceFactory()

    /**
     * Null until a list is built and replaced on each build call, so observers must read it again
     * afterwards.
     */
    var pagingStatus: LiveData<PlaylistsDataSource.PagingStatus>? = null



    val personalDataFactory: PersonalDataSourceFactory =
        PersonalDataSourceFactory()

    var personalPagingStatus: LiveData<PersonalDataSource.PagingStatus>? = null

    // One pool of fetch threads for both lists, shut down in onCleared.
    private val service = Executors.newFixedThreadPool(5)


    @SuppressLint("RxSubscribeOnError", "RxLeakedSubscription")
    fun buildPagedListByCategory(categoryId: String,
                                 pagingType: PlaylistsDataSource.PagingType): LiveData<PagedList<PlaylistItemResponse>> {


        //================ getAll playlists with pagination ===============
        val config = PagedList.Config.Builder()
            .setEnablePlaceholders(false)
            .setInitialLoadSizeHint(20)
            .setPageSize(20)
            .build()


        dataFactory.id = categoryId
        dataFactory.pagingType = pagingType

        // switchMap follows the newest data source the factory emits, so status keeps flowing
        // after the list is invalidated and a new source is created.
        pagingStatus =
            Transformations.switchMap(dataFactory.dataSourceLiveData) {
                it.pagingStatus
            }

        return LivePagedListBuilder(dataFactory, config)
            .setFetchExecutor(service)
            .build()
    }


    @SuppressLint("RxSubscribeOnError", "RxLeakedSubscription")
    fun buildPageByPersonal(isLiked: Boolean): LiveData<PagedList<PlaylistItemResponse>> {


        //================ getAll playlists with pagination ===============
        val config = PagedList.Config.Builder()
            .setEnablePlaceholders(false)
            .setInitialLoadSizeHint(20)
            .setPageSize(20)
            .build()


        // The category list's rule holds here too: this factory is shared, so the liked flag from
        // the latest call wins.
        personalDataFactory.isLiked = isLiked


        personalPagingStatus =
            Transformations.switchMap(personalDataFactory.dataSourceLiveData) {
                it.pagingStatus
            }

        return LivePagedListBuilder(personalDataFactory, config)
            .setFetchExecutor(service)
            .build()
    }


    /**
     * Repeats the base cleanup; clear is harmless when run twice. The fetch threads end here.
     */
    override fun onCleared() {
        super.onCleared()
        mDisposables.clear()
        // Shutdown lets running fetches finish but accepts no new ones.
        service.shutdown()
    }


}
