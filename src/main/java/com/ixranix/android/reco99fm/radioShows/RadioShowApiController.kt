/*
 * Exposes the radio show API as RxJava Singles by delegating to the RadioShowApi calls reached
 * through EcoApiController. Each method passes its arguments straight through, applies the base
 * class transformer, and hands the stream to execute.
 */
package com.ixranix.android.reco99fm.radioShows

import com.ixranix.android.reco99fm.general.EcoApiController
import com.ixranix.android.reco99fm.radioShows.RadioShowApiConstants.Companion.ENDPOINT
import io.reactivex.Single

class RadioShowApiController: EcoApiController<RadioShowApi>() {

    /**
     * Supplies the interface type that the base controller uses for its api.
     */
    override fun getApiClass(): Class<RadioShowApi> {
        return RadioShowApi::class.java
    }

    override fun getEndpoint(): String {
        return ENDPOINT
    }

    fun getPrograms(
        page: Int,
        itemsPerPage: Int,
        categoryId: List<String>,
        dateFilter: String,
        nameFilter: String
    ): Single<GetProgramsResponse> {
        // Arguments go through unchanged, and the base class transformer is applied before execute
        // turns the stream into a Single.
        return execute(
            api.getPrograms(page, itemsPerPage, categoryId, dateFilter, nameFilter)
                .compose(applyTransformer())
        )
    }

    fun getProgram(id: String): Single<GetProgramResponse> {
        return execute(
            api.getProgram(id).compose(applyTransformer())
        )
    }
}
