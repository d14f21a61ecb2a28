/*
 * Feeds a paged list of shows that ShowsApiController.searchShows fetches page by page. Page keys
 * are page numbers. The first load requests page 1 and hands back 2 as the next key, and each
 * later load requests params.key and hands back params.key + 1. The search fields set by
 * setSearchParameters are read again on every load. Each page drops the show whose id equals
 * showToExclude and fills in formattedDate before results are passed on. Progress, results and
 * failures are reported through pagingStatus.
 */
package com.ixranix.android.reco99fm.tickets

import androidx.lifecycle.MutableLiveData
import androidx.paging.PageKeyedDataSource
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable
import java.text.SimpleDateFormat

class ShowsDataSource(val showsApiController: ShowsApiController) : PageKeyedDataSource<Int, ShowResponse>() {

    /**
     * postValue is used for every update, so the response callbacks can publish it from any
     * thread.
     */
    val pagingStatus: MutableLiveData<PagingStatus> = MutableLiveData()

    var searchTerm: String = ""
    var location: String = ""
    var artist: String = ""
    var endDate: String = ""
    var startDate: String = ""
    var geoRestriction: String = TicketsViewModel.GeoRestriction.Israel.literalName
    var isOtherShows: Boolean = false
    /**
     * No locale is passed to these formats, so day and month names follow the device's default
     * locale.
     */
    val dayNameFormat = SimpleDateFormat("EEEE")
    var dayNumberFormat = SimpleDateFormat("dd")
    val monthFormat = SimpleDateFormat("MMMM")
    /**
     * Not assigned by setSearchParameters. It has to be set directly, and it applies to every page
     * that loads after it is set.
     */
    var showToExclude: String = ""

    /**
     * Stores the filters that loadInitial and loadAfter read on each request. It does not start a
     * load itself.
     */
    fun setSearchParameters(
        searchTerm: String,
        location: String,
        artist: String,
        endDate: String,
        startDate: String,
        geoRestriction: String,
        isOtherShows: Boolean
    ){
        this.searchTerm = searchTerm
        this.location = location
        this.artist = artist
        this.endDate = endDate
        this.startDate = startDate
        this.geoRestriction = geoRestriction
        this.isOtherShows = isOtherShows
    }

    override fun loadInitial(
        params: LoadInitialParams<Int>, callback: LoadInitialCallback<Int, ShowResponse>) {

        pagingStatus.postValue(PagingStatus.RequestUnderway(true))

             // Always requests page 1, using the size the paging library asked for.
             showsApiController.searchShows(
                searchTerm,
                1,
                params.requestedLoadSize,
                 location,
                 artist,
                 startDate,
                 endDate,
                 geoRestriction
            ).subscribe(object : SingleObserver<GetShowsResponse> {
                override fun onSuccess(t: GetShowsResponse) {
                    val data: MutableList<ShowResponse> = mutableListOf()

                    /** filter the other shows so the chosen show is not shown */
                    for (show: ShowResponse in t.items){
                        if (show.showId != showToExclude) {
                            // Builds the day name, a comma, the two-digit day, the literal " ב"
                            // and the month name; for example "Friday, 07 בJune" under an English
                            // locale.
                            show.formattedDate = dayNameFormat.format(show.eventDate) + ", " + dayNumberFormat.format(show.eventDate) + " ב" + monthFormat.format(show.eventDate)
                            data += show

                        }
                    }

                    // isEmpty is checked after filtering, so a page that held only the excluded
                    // show reports as empty.
                    pagingStatus.postValue(
                            PagingStatus.Results(true, data.isNullOrEmpty())
                    )

                    // No previous key is given because nothing comes before page 1, and 2 is given
                    // as the key for the next page.
                    callback.onResult(data.toMutableList(), null, 2)
                }

                // The Disposable is not kept, so this request cannot be cancelled from here.
                override fun onSubscribe(d: Disposable) {
                }

                // Only Error is posted, and the callback is not called.
                override fun onError(e: Throwable) {
                    // set error
                    pagingStatus.postValue(PagingStatus.Error)
                }
            })

    }

    override fun loadAfter(params: LoadParams<Int>, callback: LoadCallback<Int, ShowResponse>) {

            // false marks this as an appended page rather than the first load.
            pagingStatus.postValue(PagingStatus.RequestUnderway(false))

            showsApiController.searchShows(
                searchTerm,
                params.key,
                params.requestedLoadSize,
                location,
                artist,
                startDate,
                endDate,
                geoRestriction
            ).subscribe(object : SingleObserver<GetShowsResponse> {
                override fun onSuccess(t: GetShowsResponse) {
                    val data: MutableList<ShowResponse> = mutableListOf()

                    /** filter the other shows so the chosen show is not shown */
                    for (show: ShowResponse in t.items){
                        if (show.showId != showToExclude){
                            show.formattedDate = dayNameFormat.format(show.eventDate) + ", " + dayNumberFormat.format(show.eventDate) + " ב" + monthFormat.format(show.eventDate)
                            data += show
                        }
                    }

                    pagingStatus.postValue(
                        PagingStatus.Results(false, data.isNullOrEmpty())
                    )

                    // The key advances by one; for example, after page 2 loads, the next request
                    // is for page 3.
                    callback.onResult(data, params.key + 1)
                }

                override fun onSubscribe(d: Disposable) {

                }

                override fun onError(e: Throwable) {

                    // set error
                    pagingStatus.postValue(PagingStatus.Error)
                }
            })
    }

    override fun loadBefore(params: LoadParams<Int>, callback: LoadCallback<Int, ShowResponse>) {
        TODO("not implemented")
    }

    /**
     * Lets observers tell first-page activity from appended pages through isInitial, and separates
     * empty results from failures.
     */
    sealed class PagingStatus {
        class RequestUnderway(val isInitial: Boolean) : PagingStatus()
        class Results(val isInitial: Boolean, val isEmpty : Boolean) : PagingStatus()
        object Error : PagingStatus()
    }
}
