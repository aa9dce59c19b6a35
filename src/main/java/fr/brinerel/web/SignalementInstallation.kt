/*
 * Reports the app to the server each time signaler is called. The report carries a random
 * identifier, created on first use and then kept in private preferences, together with the
 * installed version. The POST runs on its own thread and any error is ignored, and versionDe also
 * provides the version for MainActivity's user-agent.
 */
package fr.brinerel.web

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.json.JSONObject

/**
 * Signale chaque installation de l'appli au serveur, avec un identifiant
 * propre à cet appareil et la version installée.
 */
object SignalementInstallation {

    private const val PREFERENCES = "installation"
    private const val CLE_IDENTIFIANT = "identifiant"
    private const val RACINE_SITE = "https://site.example"

    fun signaler(contexte: Context) {
        val preferences = contexte.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        // The first call stores a new UUID, and later calls, including on later launches, reuse it
        // until the app's data is cleared.
        val identifiant = preferences.getString(CLE_IDENTIFIANT, null)
            ?: UUID.randomUUID().toString().also {
                preferences.edit().putString(CLE_IDENTIFIANT, it).apply()
            }
        val version = versionDe(contexte)
        Thread {
            try {
                val connexion = URL("$RACINE_SITE/api/appli/installation")
                    .openConnection() as HttpURLConnection
                connexion.connectTimeout = 10_000
                connexion.readTimeout = 10_000
                connexion.requestMethod = "POST"
                connexion.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connexion.doOutput = true
                val corps = JSONObject()
                    .put("id", identifiant)
                    .put("version", version)
                    .put("appli", "web")
                // The body looks like {"id":"<uuid>","version":"1.2","appli":"web"}.
                connexion.outputStream.use { it.write(corps.toString().toByteArray()) }
                // This waits for the reply, and the status is not used.
                connexion.responseCode
                connexion.disconnect()
            } catch (erreur: Exception) {
                // Statistique non essentielle : un échec réseau n'a pas de conséquence.
            }
        }.start()
    }

    /**
     * Returns versionName, or an empty string when it is null or the lookup throws; in that case
     * the user-agent marker ends in "web-".
     */
    fun versionDe(contexte: Context): String = try {
        contexte.packageManager.getPackageInfo(contexte.packageName, 0).versionName ?: ""
    } catch (erreur: Exception) {
        ""
    }
}
