/*
 * Holds the user's onboarding, terms, push and email approval flags. Each flag defaults to false
 * when it is not set.
 */
package com.ixranix.android.reco99fm.splash.network.login.response

class MetaDataResponse {
    var isSendNotifications: Boolean = false
    var isFinishedOnBoarding: Boolean = false
    var isFinishedTermsOfUse: Boolean = false
    var hasSeenPushApproval: Boolean = false
    var pushActive: Boolean = false
    var hasSeenEmailApproval: Boolean = false
    var emailActive: Boolean = false
}
