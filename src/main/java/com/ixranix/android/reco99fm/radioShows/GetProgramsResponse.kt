/*
 * Network response carrying a list of programs, empty until populated.
 */
package com.ixranix.android.reco99fm.radioShows

import com.zalrafen.infrastructure.mvvm.model.network.Response

class GetProgramsResponse : Response() {
    var programs: ArrayList<ProgramResponse> = arrayListOf()
}
