// Stand-in for Firebase Cloud Messaging's message: the data map that the sender put in it.
package com.google.firebase.messaging

/**
 * Built from a map here; the real RemoteMessage is built from a Bundle.
 */
class RemoteMessage(val data: Map<String, String>)
