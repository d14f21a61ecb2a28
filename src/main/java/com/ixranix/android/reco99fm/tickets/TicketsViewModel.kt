package com.ixranix.android.reco99fm.tickets

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList

import com.ixranix.android.reco99fm.general.extensions.resolveError
import com.ixranix.android.reco99fm.music.viewmodel.PlayingViewModel
import com.ixranix.android.reco99fm.tickets.ShowsDataSource.PagingStatus

import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable

import java.util.Calendar
import java.util.concurrent.Executors

/**
 * Handles logic for the tickets screen.
 */
class TicketsViewModel: PlayingViewModel() {

    /**
     * literalName is the value sent to the API as the geo restriction, for example "IL" for
     * Israel. The factory uses Israel's value by default.
     */
    enum class GeoRestriction(val literalName: String) {
        Israel("IL"),
        Abroad("ABROAD") ,
        None("NONE")
    }

    //Paging list and data source for tickets
    val upcomingDataFactory = UpcomingShowsDataSourceFactory()
    /**
     * This is null until buildUpcomingPagedList runs. After that it follows whichever data source
     * the factory created most recently.
     */
    private var upcomingPagingStatus: LiveData<PagingStatus>? = null
    // One pool of fetch threads for every list built here, shut down in onCleared.
    private val executor = Executors.newFixedThreadPool(5)

    var mShowsApiController: ShowsApiController = ShowsApiController()

    /**
     * The chosen search date(s).
     */
    var startDate : Calendar? = null
    var endDate : Calendar? = null

    /**
     * Build the tickets paged list.
     */
    fun buildUpcomingPagedList(): LiveData<PagedList<ShowResponse>> {
        // Placeholders are off, so the list only grows as pages of 20 arrive. The first load also
        // asks for 20.
        val pagedListConfig = PagedList.Config.Builder()
                .setEnablePlaceholders(false)
                .setInitialLoadSizeHint(20)
                .setPageSize(20)
                .build()

        // switchMap moves to the newest data source's status. The factory creates a fresh source
        // each time the list is invalidated.
        upcomingPagingStatus = Transformations.switchMap(upcomingDataFactory.dataSourceLiveData){
            (it.pagingStatus)
        }

        return LivePagedListBuilder(upcomingDataFactory, pagedListConfig).setFetchExecutor(executor).build()
    }

    /**
     * This returns null if buildUpcomingPagedList has not been called yet.
     */
    fun getUpcomingPagingStatus(): LiveData<PagingStatus>? {

        return upcomingPagingStatus
    }



    ///////Advanced Search
    /**
     * Sets the start and end days of a search.
     * @param startDate - a Calendar object containing the day from which to search
     * @param endDate - a Calendar object containing the last day to include in the search
     */
    fun setStartEnd(startDate: Calendar?,endDate : Calendar?){
        this.startDate = startDate
        this.endDate = endDate
    }

    var ticketsLiveData : MutableLiveData<TicketsViewState> = MutableLiveData()


    /**
     * These are the states posted to ticketsLiveData. postValue lets the observer callbacks post
     * them from any thread.
     */
    sealed class TicketsViewState {
        object Loading : TicketsViewState()
        class Results(val getShowsResponse: GetShowsResponse) : TicketsViewState()
        class Error(val message: String) : TicketsViewState()

    }

    fun getRecommendedShows(geoRestriction: GeoRestriction,start:String,end:String){

        mShowsApiController.getRecommended(geoRestriction.literalName,start,end)
                .subscribe(object : SingleObserver<GetShowsResponse> {
                    // Loading is posted on subscribe, before any result. The disposable is kept in
                    // mDisposables so the request is tied to this view model's disposables.
                    override fun onSubscribe(d: Disposable) {
                        mDisposables.add(d)
                        ticketsLiveData.postValue(TicketsViewState.Loading)
                    }

                    override fun onSuccess(response: GetShowsResponse) {
                        ticketsLiveData.postValue(TicketsViewState.Results(response))

                    }

                    override fun onError(e: Throwable) {
                        // The Error text comes from resolveError. If e.message is null, the posted
                        // value is null, not an Error, so observers can receive null.
                        ticketsLiveData.postValue(e.message?.let { TicketsViewState.Error(e.resolveError()) })
                    }
                })

    }

    /**
     * The fetch threads end with the view model.
     */
    override fun onCleared() {
        super.onCleared()
        executor.shutdown()
    }

}
