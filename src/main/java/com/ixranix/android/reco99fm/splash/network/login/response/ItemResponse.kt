package com.ixranix.android.reco99fm.splash.network.login.response

/**
 * A side-menu or tab-bar entry of the config.
 */
class ItemResponse {
    /**
     * These defaults stand when the config's JSON omits a field.
     */
    var index: Int = 0
    var isActive: Boolean = false
    var name: String = ""
}
