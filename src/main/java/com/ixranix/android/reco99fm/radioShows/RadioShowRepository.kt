package com.ixranix.android.reco99fm.radioShows

import com.zalrafen.infrastructure.mvvm.model.repository.Repository
import io.reactivex.Single

class RadioShowRepository : Repository<RadioShowApiController, RadioShowRealmController>(){
    override fun getApiController(): RadioShowApiController = RadioShowApiController()

    override fun getRealmController(): RadioShowRealmController = RadioShowRealmController()

    /**
     * This goes straight to the API controller with no Realm read or cache.
     */
    fun getProgram(id: String): Single<GetProgramResponse> =
            mApiController.getProgram(id)
}
