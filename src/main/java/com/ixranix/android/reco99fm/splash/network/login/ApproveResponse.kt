package com.ixranix.android.reco99fm.splash.network.login

import com.zalrafen.infrastructure.mvvm.model.network.Response

/**
 * Answer to a like or listen: action says what the server did ("like" or "unlike").
 */
class ApproveResponse : Response() {
    /**
     * Null when the body has no action field.
     */
    var action: String? = null
}
