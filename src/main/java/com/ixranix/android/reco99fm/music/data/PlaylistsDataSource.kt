/*
 * Loads playlist items page by page for a paging list, picking one of four API calls from
 * pagingType and reporting each request's progress, outcome or failure through pagingStatus. The
 * first load asks for page 1 and hands 2 on as the next key, and each later load asks for the page
 * in its key and passes key + 1 on. Only forward paging happens, because loadBefore does nothing.
 * Set id and pagingType before the library calls loadInitial, since both are read when each
 * request is made.
 */
package com.ixranix.android.reco99fm.music.data

import androidx.lifecycle.MutableLiveData
import androidx.paging.PageKeyedDataSource

import com.ixranix.android.reco99fm.myMusic.PlaylistItemResponse
import com.ixranix.android.reco99fm.myMusic.PlaylistsApiController
import com.ixranix.android.reco99fm.splash.network.login.GetPlaylistsResponse

import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable

class PlaylistsDataSource(val playlistsApiController: PlaylistsApiController) :
    PageKeyedDataSource<Int, PlaylistItemResponse>() {
    /**
     * Set with postValue so it can be updated off the main thread; observers see RequestUnderway
     * and then either Results or Error for each request.
     */
    val pagingStatus = MutableLiveData<PagingStatus>()
    /**
     * A null value falls to the else branch, so it loads through getSimilar.
     */
    var pagingType: PagingType? = null
    var id: String = ""

    override fun loadInitial(
        params: LoadInitialParams<Int>,
        callback: LoadInitialCallback<Int, PlaylistItemResponse>
    ) {
        pagingStatus.postValue(PagingStatus.RequestUnderway(true))
        // The request uses this class's id field, not the id held inside the PagingType. For
        // example, RegularCategory with a requested size of 20 calls getPlaylistsByCategory(id, 1,
        // 20).
        when (pagingType) {
            is PagingType.Moods -> {
                playlistsApiController.getSubMoodPlaylists(id, 1, params.requestedLoadSize)
            }
            is PagingType.PromotionCategory -> {
                playlistsApiController.getPromotionsPlaylists(id, 1, params.requestedLoadSize)
            }
            is PagingType.RegularCategory -> {
                playlistsApiController.getPlaylistsByCategory(id, 1, params.requestedLoadSize)
            }
            else -> {
                playlistsApiController.getSimilar(id, 1, params.requestedLoadSize)
            }
        }
            .subscribe(object : SingleObserver<GetPlaylistsResponse> {
                override fun onSuccess(t: GetPlaylistsResponse) {
                    // True marks the first page, so isEmpty here means the whole list came back
                    // empty.
                    pagingStatus.postValue(PagingStatus.Results(true, t.items.isEmpty()))
                    // A null previous key means nothing comes before page 1, and 2 is the key the
                    // first loadAfter call receives.
                    callback.onResult(t.items, null, 2)
                }

                override fun onSubscribe(d: Disposable) {
                }

                override fun onError(e: Throwable) {
                    // The failure is reported only through pagingStatus, and the callback is not
                    // invoked.
                    pagingStatus.postValue(PagingStatus.Error)
                }
            })
    }

    override fun loadBefore(
        params: LoadParams<Int>,
        callback: LoadCallback<Int, PlaylistItemResponse>
    ) {
    }

    override fun loadAfter(
        params: LoadParams<Int>,
        callback: LoadCallback<Int, PlaylistItemResponse>
    ) {
        // False tells observers this is a follow-up page rather than the first load.
        pagingStatus.postValue(PagingStatus.RequestUnderway(false))
        when (pagingType) {
            is PagingType.Moods -> {
                playlistsApiController.getSubMoodPlaylists(id, params.key, params.requestedLoadSize)
            }
            is PagingType.PromotionCategory -> {
                playlistsApiController.getPromotionsPlaylists(
                    id,
                    params.key,
                    params.requestedLoadSize
                )
            }
            is PagingType.RegularCategory -> {
                playlistsApiController.getPlaylistsByCategory(id, params.key, params.requestedLoadSize)
            }
            else -> {
                playlistsApiController.getSimilar(id, params.key, params.requestedLoadSize)
            }
        }
            .subscribe(object : SingleObserver<GetPlaylistsResponse> {
                override fun onSuccess(t: GetPlaylistsResponse) {
                    pagingStatus.postValue(PagingStatus.Results(false, t.items.isEmpty()))
                    // For example, key 3 fetches page 3 and passes 4 on as the next key.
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
     * Selects which endpoint loads the list, and fromLabel maps a string label onto one of the
     * four cases.
     */
    sealed class PagingType {
        class Moods(val id: String) : PagingType()
        class PromotionCategory(val id: String) : PagingType()
        class RegularCategory(val id: String) : PagingType()
        class Similar(val id: String) : PagingType()

        companion object {
            val REGULAR_CATEGORY = "regular_category"
            val PROMOTION_CATEGORY = "promotion_category"
            val MOODS = "moods"
            val SIMILAR = "similar"

            /**
             * A null or unknown label falls back to Similar, the same result as the SIMILAR label.
             */
            fun fromLabel(label: String?, id: String): PagingType = when (label) {
                REGULAR_CATEGORY -> RegularCategory(id)
                PROMOTION_CATEGORY -> PromotionCategory(id)
                MOODS -> Moods(id)
                SIMILAR -> Similar(id)
                else -> Similar(id)
            }
        }
    }

    sealed class PagingStatus {
        class RequestUnderway(val isInitial: Boolean) : PagingStatus()
        class Results(val isInitial: Boolean, val isEmpty: Boolean) : PagingStatus()
        object Error : PagingStatus()
    }
}
