/*
 * Loads show locations for searchTerm from ShowsApiController and reports the outcome through
 * pagingStatus. Only loadInitial queries the server: it requests page 1 at the requested size and
 * hands paging 2 as the next key. On failure it posts an Error status carrying the resolved
 * message.
 */
package com.ixranix.android.reco99fm.tickets

import androidx.lifecycle.MutableLiveData
import androidx.paging.PageKeyedDataSource
import com.ixranix.android.reco99fm.general.extensions.resolveError
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable

class ShowsPlacesDataSource(val showsApiController: ShowsApiController) : PageKeyedDataSource<Int, ShowLocationResponse>() {
    val pagingStatus = MutableLiveData<PagingStatus>()

    var searchTerm = ""

    override fun loadInitial(
        params: LoadInitialParams<Int>,
        callback: LoadInitialCallback<Int, ShowLocationResponse>) {
        showsApiController.searchVenue(searchTerm, 1, params.requestedLoadSize).subscribe(object : SingleObserver<SearchVenueResponse>{
            override fun onSuccess(response: SearchVenueResponse) {
                // isInitial is always true here, which lets the activity show its empty view when
                // the first page has no items.
                pagingStatus.postValue(PagingStatus.Results(true, response.items.isEmpty()))
                // No previous key, because page 1 is the first page; key 2 is what loadAfter
                // receives next.
                callback.onResult(response.items, null, 2)
            }

            override fun onSubscribe(d: Disposable) {
            }

            override fun onError(e: Throwable) {
                pagingStatus.postValue(PagingStatus.Error(e.resolveError()))
            }

        })


    }

    // Further pages are always empty; only the initial page carries results.
    override fun loadAfter(
        params: LoadParams<Int>,
        callback: LoadCallback<Int, ShowLocationResponse>) {
        // Advances the key by one, so key 2 yields 3.
        callback.onResult(ArrayList(), params.key + 1)
    }

    override fun loadBefore(
        params: LoadParams<Int>,
        callback: LoadCallback<Int, ShowLocationResponse>) {
    }

    /**
     * Statuses the activity's when handles; Results and Error are the only ones posted here.
     */
    sealed class PagingStatus {
        object InitialRequestUnderway : PagingStatus()
        class Empty(val isInitial: Boolean) : PagingStatus()
        class Results(val isInitial: Boolean, val isEmpty: Boolean) : PagingStatus()
        class Error(val message: String) : PagingStatus()
    }
}
