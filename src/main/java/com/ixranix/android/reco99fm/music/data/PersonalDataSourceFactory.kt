/*
 * Creates a new PersonalDataSource each time the paging library asks, giving it the shared
 * UserApiController and the current isLiked flag. Each new source is published through
 * dataSourceLiveData, so observers can reach its pagingStatus.
 */
package com.ixranix.android.reco99fm.music.data

import androidx.lifecycle.MutableLiveData
import androidx.paging.DataSource

import com.ixranix.android.reco99fm.myMusic.PlaylistItemResponse
import com.ixranix.android.reco99fm.splash.network.login.UserApiController

class PersonalDataSourceFactory : DataSource.Factory<Int, PlaylistItemResponse>() {

    private var myDataSource: PersonalDataSource? = null
    val dataSourceLiveData = MutableLiveData<PersonalDataSource>()
    val userApiController = UserApiController()

    /**
     * A change affects only sources built by later create calls, because each existing source
     * holds its own copy of the flag.
     */
    var isLiked = false

    override fun create(): DataSource<Int, PlaylistItemResponse> {
        myDataSource = PersonalDataSource(userApiController)
        myDataSource!!.isLiked = isLiked
        dataSourceLiveData.postValue(myDataSource)
        return myDataSource!!
    }

}
