/*
 * Request body for expiryNotification; its single flag defaults to false.
 */
package com.ixranix.android.reco99fm.splash.network.login

class ExpiryNotificationRequest {

    var expiryPopup: Boolean = false
}
