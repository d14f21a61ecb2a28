/*
 * Creates a new PromotionsCategoriesDataSource on each create call, passing it the current
 * promotionTypeId and publishing it through dataSourceLiveData so its pagingStatus can be
 * observed.
 */
package com.ixranix.android.reco99fm.music.data

import androidx.lifecycle.MutableLiveData
import androidx.paging.DataSource

import com.ixranix.android.reco99fm.myMusic.PlaylistsApiController
import com.ixranix.android.reco99fm.myMusic.PromotionsCategoriesResponse

class PromotionsCategoriesDataSourceFactory :
    DataSource.Factory<Int, PromotionsCategoriesResponse>() {
    /**
     * The value is copied only when create runs, so a change reaches the list once the current
     * data source is replaced.
     */
    var promotionTypeId: String = ""
    private var myDataSource: PromotionsCategoriesDataSource? = null
    val dataSourceLiveData = MutableLiveData<PromotionsCategoriesDataSource>()
    val playlistApiController = PlaylistsApiController()

    override fun create(): DataSource<Int, PromotionsCategoriesResponse> {
        myDataSource = PromotionsCategoriesDataSource(playlistApiController)
        myDataSource!!.promotionsTypeId = promotionTypeId
        dataSourceLiveData.postValue(myDataSource)
        return myDataSource!!
    }
}
