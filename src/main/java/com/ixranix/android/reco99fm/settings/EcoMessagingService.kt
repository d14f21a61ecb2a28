/*
 * Handles push messages and token refreshes. A message with both a title and a body becomes a
 * local notification through NotificationUtils. A new token is stored in preferences and, for an
 * existing user, sent through UserRepository.
 */
package com.ixranix.android.reco99fm.settings

import android.util.Log
import com.ixranix.android.reco99fm.general.utils.EcoPreferences
import com.ixranix.android.reco99fm.login.model.repository.UserRepository
import com.ixranix.android.reco99fm.splash.network.login.response.UserResponse
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable

class EcoMessagingService : FirebaseMessagingService() {
    val TAG: String = javaClass.simpleName

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // A message lacking either title or body shows nothing; the "screen" data entry may be
        // null and is passed on as it is.
        remoteMessage.notification?.body?.let {
            remoteMessage.notification?.title?.let{ title ->
                NotificationUtils.showNotification(
                    this,
                    title,
                    it,
                    remoteMessage.data["screen"]
                ) }
        }
        super.onMessageReceived(remoteMessage)
    }

    override fun onNewToken(token: String) {
        val userRepository = UserRepository()
        if (userRepository.isUserExist()) {
            userRepository.setCommunicationsApprovalLight(token)
                .subscribe(object : SingleObserver<UserResponse> {
                    override fun onSuccess(t: UserResponse) {
                        Log.d(TAG, "setNotification success: $t")
                    }

                    override fun onError(e: Throwable) {
                        Log.d(TAG, "setNotification failed: ${e.message}")
                    }

                    override fun onSubscribe(d: Disposable) {
                    }
                })
        }
        EcoPreferences.getInstance().setInstanceId(token)
    }
}
