/*
 * Network response carrying a single optional program item, null until populated.
 */
package com.ixranix.android.reco99fm.radioShows

import com.zalrafen.infrastructure.mvvm.model.network.Response

class GetProgramResponse : Response() {
    var item: ProgramResponse? = null
}
