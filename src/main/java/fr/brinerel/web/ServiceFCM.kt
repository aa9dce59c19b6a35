/*
 * Receives Firebase Cloud Messaging messages, turns their data fields into system notifications
 * that open MainActivity, and registers the device's push token with the site's server. creerCanal
 * has to run before afficher posts anything, because notifications are posted on the channel it
 * creates. The token is sent only when the WebView cookie store holds the session cookie.
 * envoyerJetonSiConnecte is called on a new token and, from MainActivity, after each page load,
 * and the POST itself runs on a background thread.
 */
package fr.brinerel.web

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.webkit.CookieManager
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.net.HttpURLConnection
import java.net.URL
import kotlin.random.Random
import org.json.JSONObject

/** Réception des notifications push (Firebase Cloud Messaging). */
class ServiceFCM : FirebaseMessagingService() {

    override fun onNewToken(jeton: String) {
        super.onNewToken(jeton)
        // A new token is sent right away if a session exists; otherwise the first page load after
        // login sends it.
        envoyerJetonSiConnecte(this)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        // L'appli construit elle-même la notification système à partir des données du message.
        val champs = message.data
        val titre = champs["titre"] ?: getString(R.string.app_name)
        // A message without "texte" posts nothing, and a missing "titre" falls back to the app
        // name.
        val texte = champs["texte"] ?: return
        afficher(titre, texte, champs["lien"])
    }

    private fun afficher(titre: String, texte: String, lien: String?) {
        val gestionnaire = getSystemService(NotificationManager::class.java) ?: return
        val clic = Intent(this, MainActivity::class.java).apply {
            // An empty link counts as no link, so the tap opens the site root.
            if (!lien.isNullOrEmpty()) putExtra(MainActivity.EXTRA_CHEMIN, lien)
            // NEW_TASK allows starting the activity from the service context, and CLEAR_TOP brings
            // an existing MainActivity to the front.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // The random number serves as both the PendingIntent request code and the notification id.
        // Each notification therefore keeps its own link rather than FLAG_UPDATE_CURRENT
        // overwriting another's extras, and a new one replaces an earlier one only if the numbers
        // collide.
        val identifiant = Random.nextInt()
        val pendingIntent = PendingIntent.getActivity(
            this, identifiant, clic,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = Notification.Builder(this, CANAL_COMMANDES)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(titre)
            .setContentText(texte)
            .setStyle(Notification.BigTextStyle().bigText(texte))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()
        gestionnaire.notify(identifiant, notification)
    }

    companion object {
        /**
         * Channel id shared by creerCanal and afficher.
         */
        private const val CANAL_COMMANDES = "commandes_v2"
        private const val RACINE_SITE = "https://site.example"

        /** Crée le canal des notifications push. */
        fun creerCanal(contexte: Context) {
            val gestionnaire = contexte.getSystemService(NotificationManager::class.java) ?: return
            val canal = NotificationChannel(
                CANAL_COMMANDES,
                "Mes notifications",
                NotificationManager.IMPORTANCE_HIGH
            )
            canal.description = "Commandes, messages et suivi de vos annonces"
            // Calling this on every launch is allowed, because a channel that already exists with
            // this id is kept.
            gestionnaire.createNotificationChannel(canal)
        }

        /**
         * Si l'utilisateur est connecté (cookie de session présent), enregistre
         * ce téléphone auprès du serveur pour qu'il reçoive les notifications.
         */
        fun envoyerJetonSiConnecte(contexte: Context) {
            val cookie = CookieManager.getInstance().getCookie(RACINE_SITE) ?: return
            // The whole name=value pair is kept and sent as the Cookie header. "a=1;
            // brinerel_session=xyz" gives "brinerel_session=xyz".
            val session = cookie.split(";")
                .map { it.trim() }
                .firstOrNull { it.startsWith("brinerel_session=") }
                ?: return
            // The token is fetched asynchronously, and a failed task or a null result sends
            // nothing.
            FirebaseMessaging.getInstance().token.addOnCompleteListener { tache ->
                if (tache.isSuccessful) {
                    tache.result?.let { envoyerJetonAuServeur(it, session) }
                }
            }
        }

        /**
         * Opens a new thread for the POST, because network access is not allowed on the main
         * thread.
         */
        private fun envoyerJetonAuServeur(jeton: String, cookieSession: String) {
            Thread {
                try {
                    val connexion = URL("$RACINE_SITE/api/notifications/appareil")
                        .openConnection() as HttpURLConnection
                    connexion.connectTimeout = 10_000
                    connexion.readTimeout = 10_000
                    connexion.requestMethod = "POST"
                    connexion.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    // Only the session pair found in envoyerJetonSiConnecte is sent, so the server
                    // can tie the token to the logged-in account.
                    connexion.setRequestProperty("Cookie", cookieSession)
                    connexion.doOutput = true
                    val corps = JSONObject().put("jeton", jeton)
                    connexion.outputStream.use { it.write(corps.toString().toByteArray()) }
                    // Reading responseCode waits for the server's reply, but its value is not
                    // used.
                    connexion.responseCode
                    connexion.disconnect()
                } catch (erreur: Exception) {
                    // Échec réseau : le jeton sera renvoyé au prochain chargement de page.
                }
            }.start()
        }
    }
}
