package com.ixranix.android.reco99fm.music.viewmodel

import android.annotation.SuppressLint
import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import com.ixranix.android.reco99fm.music.data.PromotionsCategoriesDataSourceFactory
import com.ixranix.android.reco99fm.music.data.PromotionsCategoriesDataSource
import com.ixranix.android.reco99fm.myMusic.PromotionsCategoriesResponse
import java.util.concurrent.Executors

/**
 * Adds paged promotion categories to the shared playing behaviour.
 */
class ShowAllCategoriesViewModel : PlayingViewModel() {


    val dataFactory: PromotionsCategoriesDataSourceFactory =
        PromotionsCategoriesDataSourceFactory()

    var pagingStatus: LiveData<PromotionsCategoriesDataSource.PagingStatus>? = null

    // One pool of fetch threads for every list built here, shut down in onCleared.
    private val service = Executors.newFixedThreadPool(5)



    @SuppressLint("RxSubscribeOnError", "RxLeakedSubscription")
    fun buildPagedListByCategory(categoryId: String): LiveData<PagedList<PromotionsCategoriesResponse>> {


        //================ getAll categories with pagination ===============
        // Placeholders are off, so the list grows only as pages of 20 load.
        val config = PagedList.Config.Builder()
            .setEnablePlaceholders(false)
            .setInitialLoadSizeHint(20)
            .setPageSize(20)
            .build()


        // The category id must be set before the builder creates its first data source, which
        // reads it from the factory.
        dataFactory.promotionTypeId = categoryId

        // switchMap follows each new data source the factory emits, so status survives
        // invalidation.
        pagingStatus =
            Transformations.switchMap(dataFactory.dataSourceLiveData) {
                it.pagingStatus
            }

        return LivePagedListBuilder(dataFactory, config)
            .setFetchExecutor(service)
            .build()
    }


    /**
     * Repeats the base cleanup; clear is harmless when run twice. The fetch threads end here.
     */
    override fun onCleared() {
        super.onCleared()
        mDisposables.clear()
        service.shutdown()
    }

}
