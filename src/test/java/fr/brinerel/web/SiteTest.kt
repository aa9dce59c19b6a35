/*
 * Runs MainActivity against the local Site server and waits for the app's HTTPS requests to show
 * up in Site's maps. Each test gets a new Site and closes it afterwards, so installations, jetons
 * and requetes start empty and port 443 is free for the next test. The app sends off the main
 * thread, so attendre polls every 20 ms and fails after 10 seconds.
 */
package fr.brinerel.web

import android.content.Context
import android.os.Looper
import android.webkit.CookieManager
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import site.Site

/** What the app sends reaches the site's stand-in. */
@RunWith(RobolectricTestRunner::class)
class SiteTest {

    private val site = Site()

    @After
    fun arreter() = site.close()

    /** Waits for the app's background request to reach the site. */
    private fun attendre(condition: () -> Boolean) {
        val fin = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < fin) { "rien n'est arrivé au site" }
            Thread.sleep(20)
        }
    }

    private fun lancer() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** A page finishes loading, as after every page of the site; the token is fetched on the main thread. */
    private fun finirPage(activite: MainActivity) {
        val vue = vueWeb(activite)
        shadowOf(vue).webViewClient.onPageFinished(vue, "https://site.example/")
        // idle() runs what onPageFinished posted to the main looper, which Robolectric keeps
        // paused until told to run it.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun signaleLInstallationAvecLeMemeIdentifiant() {
        lancer()
        // Launching again must report this same id, read from the app's prefs; clearing the map
        // first makes the second wait prove a new report.
        val identifiant = RuntimeEnvironment.getApplication()
            .getSharedPreferences("installation", Context.MODE_PRIVATE).getString("identifiant", null)!!
        attendre { site.installations.containsKey(identifiant) }
        assertEquals("1.0", site.installations[identifiant]!!.getString("version"))
        assertEquals("web", site.installations[identifiant]!!.getString("appli"))

        site.installations.clear()
        lancer()
        attendre { site.installations.containsKey(identifiant) }
    }

    @Test
    fun enregistreLeTelephoneDeLaSession() {
        // The FirebaseMessaging stub keeps one instance, so this is the token the app will send.
        val jeton = FirebaseMessaging.getInstance().token.result
        val activite = lancer()
        CookieManager.getInstance().setCookie("https://site.example", "autre=1")
        CookieManager.getInstance().setCookie("https://site.example", "${Site.COOKIE_SESSION}=s1")
        finirPage(activite)
        attendre { site.jetons["s1"] == jeton }

        CookieManager.getInstance().setCookie("https://site.example", "${Site.COOKIE_SESSION}=s2")
        // A new token is sent under whichever session is current, here s2.
        Robolectric.buildService(ServiceFCM::class.java).create().get().onNewToken(jeton)
        shadowOf(Looper.getMainLooper()).idle()
        attendre { site.jetons["s2"] == jeton }
    }

    @Test
    fun sansSessionRienNEstEnvoye() {
        val activite = lancer()
        finirPage(activite)
        CookieManager.getInstance().setCookie("https://site.example", "autre=1")
        finirPage(activite)

        // A request sent after those would arrive after theirs.
        CookieManager.getInstance().setCookie("https://site.example", "${Site.COOKIE_SESSION}=s1")
        finirPage(activite)
        attendre { site.jetons.containsKey("s1") }
        // Exactly one request on that path: the two pages without a session sent nothing.
        assertEquals(1, site.requetes.count { it == "/api/notifications/appareil" })
    }
}
