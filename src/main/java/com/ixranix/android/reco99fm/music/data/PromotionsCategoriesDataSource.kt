/*
 * Loads promotion categories page by page for a paging list, sending promotionsTypeId with every
 * request and reporting progress, results and failures through pagingStatus. The first load
 * fetches page 1 and hands 2 on as the next key, and each later load fetches the page in its key
 * and passes key + 1 on. Backward loading does nothing.
 */
package com.ixranix.android.reco99fm.music.data

import androidx.lifecycle.MutableLiveData
import androidx.paging.PageKeyedDataSource

import com.ixranix.android.reco99fm.myMusic.GetPromotionsCategoriesResponse
import com.ixranix.android.reco99fm.myMusic.PlaylistsApiController
import com.ixranix.android.reco99fm.myMusic.PromotionsCategoriesResponse

import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable

class PromotionsCategoriesDataSource(val playlistsApiController: PlaylistsApiController) :
    PageKeyedDataSource<Int, PromotionsCategoriesResponse>() {
    /**
     * Read at request time, so it must be set before loading starts.
     */
    var promotionsTypeId: String = ""
    /**
     * Updated with postValue, so it can be set from the thread that delivers the response.
     */
    val pagingStatus = MutableLiveData<PagingStatus>()
    override fun loadInitial(
        params: LoadInitialParams<Int>,
        callback: LoadInitialCallback<Int, PromotionsCategoriesResponse>
    ) {
        pagingStatus.postValue(PagingStatus.RequestUnderway(true))
        playlistsApiController.getPromotionsCategories(promotionsTypeId, 1, params.requestedLoadSize)
            .subscribe(object : SingleObserver<GetPromotionsCategoriesResponse> {
                override fun onSuccess(t: GetPromotionsCategoriesResponse) {
                    pagingStatus.postValue(PagingStatus.Results(true, t.items.isEmpty()))
                    // A null previous key ends backward paging, and 2 is the first key that
                    // loadAfter receives.
                    callback.onResult(t.items, null, 2)
                }

                override fun onSubscribe(d: Disposable) {
                }

                override fun onError(e: Throwable) {
                    // Only pagingStatus reports the failure, and the callback is not invoked.
                    pagingStatus.postValue(PagingStatus.Error)
                }
            })
    }

    override fun loadBefore(
        params: LoadParams<Int>,
        callback: LoadCallback<Int, PromotionsCategoriesResponse>
    ) {
    }

    override fun loadAfter(
        params: LoadParams<Int>,
        callback: LoadCallback<Int, PromotionsCategoriesResponse>
    ) {
        pagingStatus.postValue(PagingStatus.RequestUnderway(false))
        playlistsApiController.getPromotionsCategories(promotionsTypeId, params.key, params.requestedLoadSize)
            .subscribe(object : SingleObserver<GetPromotionsCategoriesResponse> {
                override fun onSuccess(t: GetPromotionsCategoriesResponse) {
                    pagingStatus.postValue(PagingStatus.Results(false, t.items.isEmpty()))
                    // For example, key 5 fetches page 5 and passes 6 on as the next key.
                    callback.onResult(t.items, params.key + 1)
                }

                override fun onSubscribe(d: Disposable) {
                }

                override fun onError(e: Throwable) {
                    pagingStatus.postValue(PagingStatus.Error)
                }
            })
    }

    /**
     * This type has the same shape as PlaylistsDataSource.PagingStatus but is a separate type, so
     * code that observes both must match on each one separately.
     */
    sealed class PagingStatus {
        class RequestUnderway(val isInitial: Boolean) : PagingStatus()
        class Results(val isInitial: Boolean, val isEmpty: Boolean) : PagingStatus()
        object Error : PagingStatus()
    }
}
