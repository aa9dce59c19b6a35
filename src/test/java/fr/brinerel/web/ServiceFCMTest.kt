/*
 * Delivers push messages to ServiceFCM as the FirebaseMessagingService stub expects them: a
 * MESSAGING_EVENT intent whose string extras become the data. It then reads back what
 * NotificationManager holds. The titre, texte and lien keys set the title, the text and the
 * EXTRA_CHEMIN that a tap hands to MainActivity.
 */
package fr.brinerel.web

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import com.google.firebase.messaging.FirebaseMessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServiceFCMTest {

    /** Delivers a push message as the host does, then returns the notifications shown. */
    private fun recevoir(vararg donnees: Pair<String, String>): List<Notification> {
        val message = Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
        donnees.forEach { (cle, valeur) -> message.putExtra(cle, valeur) }
        // startCommand runs synchronously, so the notification is posted before allNotifications
        // is read.
        Robolectric.buildService(ServiceFCM::class.java, message).create().startCommand(0, 1)
        val gestionnaire = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        return shadowOf(gestionnaire).allNotifications
    }

    /**
     * savedIntent is the Intent the PendingIntent was built from, so the tap target is checked
     * without sending it.
     */
    private fun clic(notification: Notification): Intent = shadowOf(notification.contentIntent).savedIntent

    @Test
    fun afficheLaNotificationQuiOuvreLaPage() {
        val notifications = recevoir("titre" to "Commande", "texte" to "Expédiée", "lien" to "commandes/12")

        val notification = notifications.single()
        assertEquals("commandes_v2", notification.channelId)
        assertEquals("Commande", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Expédiée", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(MainActivity::class.java.name, clic(notification).component!!.className)
        assertEquals("commandes/12", clic(notification).getStringExtra(MainActivity.EXTRA_CHEMIN))
    }

    @Test
    fun sansTitreNiLienOuvreLaRacine() {
        // An empty lien counts as none, so the tap opens MainActivity without EXTRA_CHEMIN; a
        // missing titre falls back to BrineRel.
        val notification = recevoir("texte" to "Bonjour", "lien" to "").single()
        assertEquals("BrineRel", notification.extras.getString(Notification.EXTRA_TITLE))
        assertFalse(clic(notification).hasExtra(MainActivity.EXTRA_CHEMIN))
    }

    @Test
    fun sansTexteRienNestAffiche() {
        // Without texte nothing is posted, even with a title and a link present.
        assertTrue(recevoir("titre" to "Commande", "lien" to "commandes/12").isEmpty())
    }
}
