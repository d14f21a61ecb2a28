/*
 * Builds a new PlaylistsDataSource each time the paging library asks for one, copying the current
 * id and pagingType into it. It then publishes the new source through dataSourceLiveData so
 * observers can reach its pagingStatus, and every source shares one PlaylistsApiController.
 */
package com.ixranix.android.reco99fm.music.data

import androidx.lifecycle.MutableLiveData
import androidx.paging.DataSource

import com.ixranix.android.reco99fm.myMusic.PlaylistItemResponse
import com.ixranix.android.reco99fm.myMusic.PlaylistsApiController

class PlaylistsDataSourceFactory : DataSource.Factory<Int, PlaylistItemResponse>() {
    var pagingType: PlaylistsDataSource.PagingType? = null
    var id: String = ""
    private var myDataSource: PlaylistsDataSource? = null
    val dataSourceLiveData = MutableLiveData<PlaylistsDataSource>()
    val playlistsApiController: PlaylistsApiController = PlaylistsApiController()

    override fun create(): DataSource<Int, PlaylistItemResponse> {
        // The values are copied at this point, so changes to id or pagingType take effect only on
        // the next create.
        myDataSource = PlaylistsDataSource(playlistsApiController)
        myDataSource!!.id = id
        myDataSource!!.pagingType = pagingType
        dataSourceLiveData.postValue(myDataSource)
        return myDataSource!!
    }
}
