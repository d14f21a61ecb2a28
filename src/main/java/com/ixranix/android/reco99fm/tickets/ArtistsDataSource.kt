/*
 * Loads artist search results page by page for the paging library, keyed by page number starting
 * at 1. Each load calls searchArtist with the current searchTerm and the requested size, then
 * reports to the paging callback and posts a PagingStatus to pagingStatus, which the activity
 * observes. The factory sets searchTerm when it creates each instance.
 */
package com.ixranix.android.reco99fm.tickets

import androidx.lifecycle.MutableLiveData
import androidx.paging.PageKeyedDataSource
import com.ixranix.android.reco99fm.general.extensions.resolveError
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable

class ArtistsDataSource(val showsApiController: ShowsApiController):
    PageKeyedDataSource<Int, ArtistResponse>() {

    /**
     * postValue lets results be reported from whatever thread the request completes on.
     */
    val pagingStatus = MutableLiveData<PagingStatus>()


    /**
     * Read on every load, so it must be set before the first load runs.
     */
    var searchTerm: String = ""

    override fun loadInitial(
        params: LoadInitialParams<Int>,
        callback: LoadInitialCallback<Int, ArtistResponse>
    ) {
        // Loads page 1 and passes 2 as the next key; the previous key is null, so the paging
        // library asks for no earlier pages.
        showsApiController.searchArtist(searchTerm, 1, params.requestedLoadSize).subscribe(object :
            SingleObserver<SearchArtistResponse> {
            override fun onSuccess(t: SearchArtistResponse) {
                // isInitial true lets the activity show its placeholder only for an empty first
                // page.
                pagingStatus.postValue(PagingStatus.Results(isInitial = true, isEmpty = t.items.isEmpty()))
                callback.onResult(t.items, null, 2)
            }

            override fun onSubscribe(d: Disposable) {}

            override fun onError(e: Throwable) {
                // resolveError turns the failure into the message the activity shows in its
                // dialog.
                pagingStatus.postValue(PagingStatus.Error(e.resolveError()))
            }
        })
    }

    override fun loadAfter(
        params: LoadParams<Int>,
        callback: LoadCallback<Int, ArtistResponse>
    ) {
        // Fetches page params.key and passes key + 1 as the next key, so after page 2 loads, page
        // 3 is requested next.
        showsApiController.searchArtist(searchTerm, params.key, params.requestedLoadSize).subscribe(object :
            SingleObserver<SearchArtistResponse> {
            override fun onSuccess(t: SearchArtistResponse) {
                pagingStatus.postValue(PagingStatus.Results(isInitial = false, isEmpty = t.items.isEmpty()))
                callback.onResult(t.items, params.key + 1)
            }

            override fun onSubscribe(d: Disposable) {}

            override fun onError(e: Throwable) {
                pagingStatus.postValue(PagingStatus.Error(e.resolveError()))
            }
        })
    }

    override fun loadBefore(params: LoadParams<Int>,
                            callback: LoadCallback<Int, ArtistResponse>) {
        TODO("not implemented")
    }

    /**
     * Results carries whether the page was the first one and whether it came back empty.
     */
    sealed class PagingStatus {
        object InitialRequestUnderway: PagingStatus()
        class Error(val message: String): PagingStatus()
        class Results(val isInitial: Boolean, val isEmpty: Boolean): PagingStatus()
    }
}
