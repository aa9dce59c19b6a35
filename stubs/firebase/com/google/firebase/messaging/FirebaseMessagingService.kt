// Stand-in for Firebase Cloud Messaging's service, which can't run here (its messages come from
// Google Play services and Google's servers). Only what the app calls, plus the host's delivery.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

/** Hands each intent com.google.firebase.MESSAGING_EVENT, its string extras as data, to onMessageReceived. */
abstract class FirebaseMessagingService : Service() {

    open fun onNewToken(token: String) {}

    open fun onMessageReceived(message: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val extras = intent?.extras
        if (intent?.action == ACTION_MESSAGING_EVENT && extras != null) {
            val data = extras.keySet().mapNotNull { cle -> extras.getString(cle)?.let { cle to it } }
            // Called on the main thread here; the real service calls onMessageReceived on a
            // background thread.
            onMessageReceived(RemoteMessage(data.toMap()))
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    companion object {
        const val ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT"
    }
}
