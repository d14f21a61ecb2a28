/*
 * Groups the programs data, versions, menu and tab-bar items, and the allowContent flag under the
 * shared Response base.
 */
package com.ixranix.android.reco99fm.splash.network.login.response

import com.zalrafen.infrastructure.mvvm.model.network.Response

class ConfigResponse : Response() {
    lateinit var programsData: ProgramsDataResponse
    lateinit var versions: VersionsResponse
    lateinit var menuItems: List<ItemResponse>
    lateinit var tabBarItems: List<ItemResponse>
    var allowContent: Boolean = false
}
