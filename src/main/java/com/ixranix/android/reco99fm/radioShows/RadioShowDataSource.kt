/*
 * Feeds Android paging with program pages fetched from RadioShowApiController, keyed by page
 * number starting at 1. loadInitial requests page 1 and loadAfter requests the page named by its
 * key, and each publishes a PagingStatus so observers can show loading, empty, results or error
 * states. The search filters are read on every request, so setSearchParameters must run before
 * loading starts to affect the first page. Only forward paging is supported.
 */
package com.ixranix.android.reco99fm.radioShows

import androidx.lifecycle.MutableLiveData
import androidx.paging.PageKeyedDataSource
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable

class RadioShowDataSource(val radioShowApiController: RadioShowApiController) : PageKeyedDataSource<Int, ProgramResponse>(){
    /**
     * Written from network callbacks, so postValue is used, and observers may see only the latest
     * of several quick updates.
     */
    val pagingStatus = MutableLiveData<PagingStatus>()

    var category: List<String> = ArrayList()
    var searchDate: String = ""
    var searchTerm: String = ""

    override fun loadAfter(
        params: LoadParams<Int>,
        callback: LoadCallback<Int, ProgramResponse>
    ) {
        // params.key is the page number returned by the previous callback, for example 2 right
        // after the initial load.
        radioShowApiController.getPrograms(params.key, params.requestedLoadSize, category, searchDate, searchTerm).subscribe(object : SingleObserver<GetProgramsResponse> {
            override fun onSuccess(response: GetProgramsResponse) {
                // An empty later page reports Empty(false) so observers can tell it apart from an
                // empty first page.
                if(response.programs.isEmpty()) {
                    pagingStatus.postValue(PagingStatus.Empty(false))
                } else {
                    pagingStatus.postValue(PagingStatus.Results)
                }
                // The next key is this page plus one, so page 3 hands back key 4.
                callback.onResult(response.programs, params.key + 1)
            }

            override fun onSubscribe(d: Disposable) {
            }

            // The callback is not called here, so only the Error status reports the failure.
            override fun onError(e: Throwable) {
                pagingStatus.postValue(PagingStatus.Error)
            }

        })
    }

    /**
     * Left empty because the initial load passes null as the previous key, so there are no earlier
     * pages.
     */
    override fun loadBefore(
        params: LoadParams<Int>,
        callback: LoadCallback<Int, ProgramResponse>
    ) {
    }

    override fun loadInitial(
        params: LoadInitialParams<Int>,
        callback: LoadInitialCallback<Int, ProgramResponse>
    ) {
        // Posted before the request is made so observers can show a loading state.
        pagingStatus.postValue(PagingStatus.InitialRequestUnderway)
        // The first request is always page 1, whatever load size the pager asks for.
        radioShowApiController.getPrograms(1, params.requestedLoadSize, category, searchDate, searchTerm).subscribe(object : SingleObserver<GetProgramsResponse>{
            override fun onSuccess(response: GetProgramsResponse) {
                if(response.programs.isEmpty()) {
                    pagingStatus.postValue(PagingStatus.Empty(true))
                } else {
                    pagingStatus.postValue(PagingStatus.Results)
                }
                // No previous key, and next key 2, so loadAfter continues with the second page.
                callback.onResult(response.programs, null, 2)
            }

            override fun onSubscribe(d: Disposable) {
            }

            override fun onError(e: Throwable) {
                pagingStatus.postValue(PagingStatus.Error)
            }

        })
    }

    /**
     * Affects only requests made after this call; pages already loaded are not fetched again.
     */
    fun setSearchParameters(category: List<String>, searchDate: String, searchTerm: String) {
        this.category = category
        this.searchDate = searchDate
        this.searchTerm = searchTerm
    }

    /**
     * Empty carries whether it came from the first page; the other states hold no data, so they
     * are singletons.
     */
    sealed class PagingStatus() {
        class Empty(val isInitial: Boolean): PagingStatus()
        object InitialRequestUnderway: PagingStatus()
        object Results: PagingStatus()
        object Error: PagingStatus()
    }
}
