/*
 * Retrofit interface for the two HTTP GET calls on radio programs, each returning an RxJava
 * Observable of the parsed response. Paths and parameter names come from RadioShowApiConstants,
 * and RadioShowApiController wraps these calls and turns them into Singles.
 */
package com.ixranix.android.reco99fm.radioShows

import com.ixranix.android.reco99fm.radioShows.RadioShowApiConstants.Companion.CATEGORY_ID
import com.ixranix.android.reco99fm.radioShows.RadioShowApiConstants.Companion.DATE_FILTER
import com.ixranix.android.reco99fm.radioShows.RadioShowApiConstants.Companion.GET_PROGRAM
import com.ixranix.android.reco99fm.radioShows.RadioShowApiConstants.Companion.GET_PROGRAMS
import com.ixranix.android.reco99fm.radioShows.RadioShowApiConstants.Companion.ID
import com.ixranix.android.reco99fm.radioShows.RadioShowApiConstants.Companion.ITEMS_PER_PAGE
import com.ixranix.android.reco99fm.radioShows.RadioShowApiConstants.Companion.NAME_FILTER
import com.ixranix.android.reco99fm.radioShows.RadioShowApiConstants.Companion.PAGE
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface RadioShowApi {

    /**
     * Fetches one page of programs; because categoryId is a list, Retrofit repeats the category_id
     * query parameter once per entry, so two ids give two category_id pairs in the URL.
     */
    @GET(GET_PROGRAMS)
    fun getPrograms(
        @Query(PAGE) page: Int,
        @Query(ITEMS_PER_PAGE) itemsPerPage: Int,
        @Query(CATEGORY_ID) categoryId: List<String>,
        @Query(DATE_FILTER) dateFilter: String,
        @Query(NAME_FILTER) nameFilter: String
    ): Observable<GetProgramsResponse>

    /**
     * The programId value is put into the {id} placeholder of the program path.
     */
    @GET(GET_PROGRAM)
    fun getProgram(
        @Path(ID) programId: String
    ): Observable<GetProgramResponse>
}
