/*
 * Request body for setNotification, naming one token to remove and one token to add.
 */
package com.ixranix.android.reco99fm.splash.network.login

class SetNotificationRequest(var removeToken: String, var addToken: String)
