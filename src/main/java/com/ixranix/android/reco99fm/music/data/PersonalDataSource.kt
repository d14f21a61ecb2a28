/*
 * Loads a user's playlist items page by page for a PagedList, from either the liked or the
 * listened list of UserApiController, as isLiked selects. Each load first posts RequestUnderway,
 * then posts either Results (with whether the page was empty) or Error to pagingStatus, so
 * observers can follow progress. Pages are numbered from 1: the initial load fetches page 1 and
 * hands the library key 2, and each later load passes its key plus one onward.
 */
package com.ixranix.android.reco99fm.music.data

import androidx.lifecycle.MutableLiveData
import androidx.paging.PageKeyedDataSource

import com.ixranix.android.reco99fm.myMusic.PlaylistItemResponse
import com.ixranix.android.reco99fm.splash.network.login.GetPlaylistsResponse
import com.ixranix.android.reco99fm.splash.network.login.UserApiController

import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable

class PersonalDataSource(val userApiController: UserApiController) : PageKeyedDataSource<Int, PlaylistItemResponse>() {

    /**
     * isInitial separates the first load from later ones, so an empty first page can be told apart
     * from an empty page at the end of the list.
     */
    sealed class PagingStatus {
        class Results(val isInitial: Boolean, val isEmpty: Boolean) : PagingStatus()
        class RequestUnderway(val isInitial: Boolean) : PagingStatus()
        object Error : PagingStatus()
    }

    /**
     * Read inside each load call, so it has to be set before loading starts; the factory copies
     * its own flag here right after construction.
     */
    var isLiked = false
    /**
     * postValue lets statuses be set from whatever thread the Single calls back on. If several are
     * posted before the main thread runs, only the latest one is delivered.
     */
    val pagingStatus: MutableLiveData<PagingStatus> = MutableLiveData()

    override fun loadInitial(params: LoadInitialParams<Int>, callback: LoadInitialCallback<Int, PlaylistItemResponse>) {
        pagingStatus.postValue(PagingStatus.RequestUnderway(true))
        if (isLiked) {
            userApiController.getLiked(1, params.requestedLoadSize).subscribe(object : SingleObserver<GetPlaylistsResponse> {
                override fun onSuccess(t: GetPlaylistsResponse) {
                    pagingStatus.postValue(PagingStatus.Results(true, t.items.isEmpty()))
                    // A null previous key tells the paging library there is nothing before page 1,
                    // and next key 2 is where loadAfter begins.
                    callback.onResult(t.items, null, 2)
                }

                override fun onSubscribe(d: Disposable) {}

                override fun onError(e: Throwable) {
                    pagingStatus.postValue(PagingStatus.Error)
                }
            })
        } else {
            userApiController.getListened(1, params.requestedLoadSize).subscribe(object : SingleObserver<GetPlaylistsResponse> {
                override fun onSuccess(t: GetPlaylistsResponse) {
                    pagingStatus.postValue(PagingStatus.Results(true, t.items.isEmpty()))
                    callback.onResult(t.items, null, 2)
                }

                override fun onSubscribe(d: Disposable) {}

                override fun onError(e: Throwable) {
                    pagingStatus.postValue(PagingStatus.Error)
                }
            })
        }
    }

    override fun loadAfter(params: LoadParams<Int>, callback: LoadCallback<Int, PlaylistItemResponse>) {
        pagingStatus.postValue(PagingStatus.RequestUnderway(false))
        if (isLiked) {
            userApiController.getLiked(params.key, params.requestedLoadSize).subscribe(object : SingleObserver<GetPlaylistsResponse> {
                override fun onSuccess(t: GetPlaylistsResponse) {
                    pagingStatus.postValue(PagingStatus.Results(false, t.items.isEmpty()))
                    // Example: a load with key 2 fetches page 2 and hands on key 3 for the
                    // following call.
                    callback.onResult(t.items, params.key + 1)
                }

                override fun onSubscribe(d: Disposable) {}

                override fun onError(e: Throwable) {
                    pagingStatus.postValue(PagingStatus.Error)
                }
            })
        } else {
            userApiController.getListened(params.key, params.requestedLoadSize).subscribe(object : SingleObserver<GetPlaylistsResponse> {
                override fun onSuccess(t: GetPlaylistsResponse) {
                    pagingStatus.postValue(PagingStatus.Results(false, t.items.isEmpty()))
                    callback.onResult(t.items, params.key + 1)
                }

                override fun onSubscribe(d: Disposable) {}

                override fun onError(e: Throwable) {
                    pagingStatus.postValue(PagingStatus.Error)
                }
            })
        }


    }

    /**
     * Left empty because loadInitial gives a null previous key, so the list does not page
     * backwards.
     */
    override fun loadBefore(params: LoadParams<Int>, callback: LoadCallback<Int, PlaylistItemResponse>) {
    }
}
