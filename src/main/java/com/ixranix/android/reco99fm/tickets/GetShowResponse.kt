/*
 * Network response wrapping one show; item starts as an empty ShowResponse.
 */
package com.ixranix.android.reco99fm.tickets

import com.zalrafen.infrastructure.mvvm.model.network.Response

class GetShowResponse : Response() {
    var item: ShowResponse = ShowResponse()
}
