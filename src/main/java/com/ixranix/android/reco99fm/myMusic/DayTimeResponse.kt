/*
 * Network response whose item stays null unless time-of-day data is set.
 */
package com.ixranix.android.reco99fm.myMusic

import com.zalrafen.infrastructure.mvvm.model.network.Response

class DayTimeResponse : Response() {
    var item: DayTimeItemResponse? = null
}
