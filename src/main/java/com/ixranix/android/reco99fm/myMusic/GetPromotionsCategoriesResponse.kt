/*
 * Network response listing promotion categories; items is late-initialised and throws if read
 * while unset.
 */
package com.ixranix.android.reco99fm.myMusic

import com.zalrafen.infrastructure.mvvm.model.network.Response

class GetPromotionsCategoriesResponse : Response() {
    lateinit var items: List<PromotionsCategoriesResponse>
}
