// Stand-in for Firebase Cloud Messaging's entry point. The real token comes from Google Play
// services and Google's servers, which these machines lack: this one makes its own, once.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {

    private val jeton = UUID.randomUUID().toString()

    /** A completed task of this device's push token. */
    val token: Task<String>
        get() = Tasks.forResult(jeton)

    companion object {
        private val instance = FirebaseMessaging()

        // Unlike the real class, this needs no initialized FirebaseApp first.
        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
