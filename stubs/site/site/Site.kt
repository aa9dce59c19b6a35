// Stand-in for the site https://site.example, which can't be had here: a small HTTPS server on
// this machine with the two endpoints that the app calls, keeping what it receives in memory.
// It serves the key named by javax.net.ssl.trustStore (made by android.sh under target/), and
// the test JVM reaches it through the hosts file beside this one (see pom.xml and README.md).
package site

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

class Site(port: Int = 443) : AutoCloseable {

    /** The installations reported, by id: their JSON version and appli. */
    val installations = ConcurrentHashMap<String, JSONObject>()

    /** The push token registered for each session. */
    val jetons = ConcurrentHashMap<String, String>()

    /** The path of every request received, in order. */
    val requetes = CopyOnWriteArrayList<String>()

    private val serveur = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    init {
        serveur.httpsConfigurator = HttpsConfigurator(contexteTls())
        point("/api/appli/installation") { corps, _ ->
            installations[corps.getString("id")] = JSONObject()
                .put("version", corps.getString("version"))
                .put("appli", corps.getString("appli"))
            200
        }
        point("/api/notifications/appareil") { corps, cookies ->
            val session = cookies.firstOrNull { it.startsWith("$COOKIE_SESSION=") }?.substringAfter("=")
            if (session.isNullOrEmpty()) {
                401
            } else {
                jetons[session] = corps.getString("jeton")
                200
            }
        }
        serveur.start()
    }

    /** Serves POST requests on [chemin]: [traitement] gets the JSON body and the cookies, and gives the status. */
    private fun point(chemin: String, traitement: (JSONObject, List<String>) -> Int) {
        serveur.createContext(chemin) { echange ->
            requetes.add(chemin)
            val code = if (echange.requestMethod != "POST") {
                405
            } else {
                val cookies = echange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(";") }.map { it.trim() }
                traitement(JSONObject(echange.requestBody.readBytes().toString(Charsets.UTF_8)), cookies)
            }
            echange.sendResponseHeaders(code, -1)
            echange.close()
        }
    }

    override fun close() = serveur.stop(0)

    companion object {
        const val COOKIE_SESSION = "brinerel_session"

        private fun contexteTls(): SSLContext {
            val motDePasse = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
            val cles = KeyStore.getInstance("PKCS12")
            FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { cles.load(it, motDePasse) }
            val usine = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            usine.init(cles, motDePasse)
            return SSLContext.getInstance("TLS").apply { init(usine.keyManagers, null, null) }
        }
    }
}

/** Serves the site until the process is stopped. */
fun main() {
    Site()
    println("https://site.example is served on 127.0.0.1:443")
}
