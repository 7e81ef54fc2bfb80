/*
 * Firebase Cloud Messaging service that passes incoming messages to the base class and forwards
 * each refreshed token to a private handler.
 */
package com.velvira.mindos

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MebotFirebaseMessagingService : FirebaseMessagingService() {
    override fun onCreate() {
        super.onCreate()
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        this.handleNewToken(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
    }

    private fun handleNewToken(token: String?) {
    }
}
