/*
 * Drives MainActivity under Robolectric and checks its setup and how it answers the WebView's
 * callbacks. Each test launches a fresh activity and takes the WebView with vueWeb. It then plays
 * the page's side by calling the clients and listeners that the shadows recorded on that view.
 * Results are read back from the shadows: the last URL loaded, the activities started for a
 * result, the requests queued in DownloadManager and the goBack count. File answers are kept in a
 * list so that both their number and their order can be checked.
 */
package fr.brinerel.web

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboWebSettings

/** The WebView that MainActivity shows as its whole content. */
fun vueWeb(activite: Activity): WebView =
    activite.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * setup() runs create through resume, so the WebView exists and its first URL has been loaded
     * before any assertion.
     */
    private fun lancer(intent: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /** A file request from the page; the answers it gets are kept in order. */
    private fun demanderFichiers(vue: WebView, reponses: MutableList<Array<Uri>?>) =
        shadowOf(vue).webChromeClient.onShowFileChooser(
            vue,
            ValueCallback { reponses.add(it) },
            object : WebChromeClient.FileChooserParams() {
                override fun getMode() = MODE_OPEN_MULTIPLE
                override fun getAcceptTypes() = arrayOf("*/*")
                override fun isCaptureEnabled() = false
                override fun getTitle(): CharSequence? = null
                override fun getFilenameHint(): String? = null
                override fun createIntent() =
                    Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE)
            }
        )

    @Test
    fun ouvreLeSiteAvecSesReglages() {
        val activite = lancer().get()
        val vue = vueWeb(activite)

        // The channel must exist right after launch; if it didn't, getNotificationChannel would
        // give null and canal.importance would throw rather than fail the assertion.
        val canal = activite.getSystemService(NotificationManager::class.java)!!
            .getNotificationChannel("commandes_v2")
        assertEquals(NotificationManager.IMPORTANCE_HIGH, canal.importance)
        // Only the last request is checked, so all three permissions must be asked in one call, in
        // this exact order.
        assertArrayEquals(
            arrayOf(
                Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA
            ),
            shadowOf(activite).lastRequestedPermission.requestedPermissions
        )
        with(vue.settings) {
            assertTrue(javaScriptEnabled)
            assertTrue(domStorageEnabled)
            // Read through Robolectric's fake settings, since WebSettings itself offers only a
            // setter for geolocation.
            assertTrue((this as RoboWebSettings).geolocationEnabled)
            assertFalse(mediaPlaybackRequiresUserGesture)
            // Only the suffix is fixed: any prefix, such as the default agent string, may come
            // before the space.
            assertTrue(userAgentString.endsWith(" BrineRelApp/web-1.0"))
        }
        assertTrue(CookieManager.getInstance().acceptCookie())
        assertEquals("https://site.example", shadowOf(vue).lastLoadedUrl)
    }

    @Test
    fun ouvreLaPageDeLaNotification() {
        val controleur = lancer(Intent().putExtra(MainActivity.EXTRA_CHEMIN, "commandes/12"))
        val vue = vueWeb(controleur.get())
        assertEquals("https://site.example/commandes/12", shadowOf(vue).lastLoadedUrl)

        // newIntent reaches the running activity, which must load into the same WebView; an intent
        // without EXTRA_CHEMIN sends it back to the bare root.
        controleur.newIntent(Intent().putExtra(MainActivity.EXTRA_CHEMIN, "messages/3"))
        assertEquals("https://site.example/messages/3", shadowOf(vue).lastLoadedUrl)
        controleur.newIntent(Intent())
        assertEquals("https://site.example", shadowOf(vue).lastLoadedUrl)
    }

    @Test
    fun envoieLesFichiersChoisisALaPage() {
        val activite = lancer().get()
        val reponses = mutableListOf<Array<Uri>?>()
        assertTrue(demanderFichiers(vueWeb(activite), reponses))

        // peek leaves the chooser intent queued; receiveResult uses it to route the result back to
        // the activity's request.
        val choix = shadowOf(activite).peekNextStartedActivityForResult().intent
        assertEquals(Intent.ACTION_CHOOSER, choix.action)
        val a = Uri.parse("content://docs/a")
        val b = Uri.parse("content://docs/b")
        // Several picks come in ClipData, items a then b, and the page must get them in that order
        // in a single answer.
        val donnees = Intent().apply {
            clipData = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) }
        }
        shadowOf(activite).receiveResult(choix, Activity.RESULT_OK, donnees)

        assertEquals(1, reponses.size)
        assertArrayEquals(arrayOf(a, b), reponses[0])
    }

    @Test
    fun repondAChaqueDemandeDeFichiers() {
        val activite = lancer().get()
        val vue = vueWeb(activite)
        val reponses = mutableListOf<Array<Uri>?>()

        // An earlier request left unanswered gets null when the next one comes.
        demanderFichiers(vue, reponses)
        // Answering the earlier request with null keeps each page callback answered exactly once.
        demanderFichiers(vue, reponses)
        assertEquals(listOf<Array<Uri>?>(null), reponses)

        // A single file comes in data.
        val a = Uri.parse("content://docs/a")
        val choix = shadowOf(activite).nextStartedActivityForResult.intent
        shadowOf(activite).receiveResult(choix, Activity.RESULT_OK, Intent().setData(a))
        assertArrayEquals(arrayOf(a), reponses[1])

        // A cancelled pick answers null.
        demanderFichiers(vue, reponses)
        shadowOf(activite).receiveResult(
            shadowOf(activite).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null
        )
        // Three answers: null for the replaced request, one file, then null for the cancel; a
        // cancel must still answer, since WebView waits on every callback it hands out.
        assertEquals(3, reponses.size)
        assertNull(reponses[2])
    }

    @Test
    fun partageLaPositionAvecLeSiteSeulement() {
        val vue = vueWeb(lancer().get())
        val reponses = mutableListOf<String>()
        for (origine in listOf("https://site.example/", "https://autre.example/")) {
            shadowOf(vue).webChromeClient.onGeolocationPermissionsShowPrompt(
                origine,
                GeolocationPermissions.Callback { o, accorde, retenu -> reponses.add("$o $accorde $retenu") }
            )
        }
        // Only the app's own origin is granted, and retain is false for both, so neither answer is
        // remembered past the page.
        assertEquals(listOf("https://site.example/ true false", "https://autre.example/ false false"), reponses)
    }

    @Test
    fun telechargeDansLesTelechargements() {
        val activite = lancer().get()
        CookieManager.getInstance().setCookie("https://site.example", "brinerel_session=s1")
        val ecouteur = shadowOf(vueWeb(activite)).downloadListener
        // The first URL keeps its file name; the bare root has none, so that download is named
        // telechargement.
        ecouteur.onDownloadStart("https://site.example/factures/f12.pdf", "", "", "application/pdf", 10)
        ecouteur.onDownloadStart("https://site.example", "", "", "text/html", 10)

        val gestionnaire = activite.getSystemService(DownloadManager::class.java)!!
        val curseur = gestionnaire.query(DownloadManager.Query())
        val destinations = generateSequence {
            if (curseur.moveToNext()) curseur.getString(curseur.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI)) else null
        }.map { it.substringAfterLast("/Download/") }.toSet()
        assertEquals(setOf("f12.pdf", "telechargement"), destinations)
        // DownloadManager does not read the WebView's cookie store, so the session cookie must be
        // copied in; single() fails if the first request carries any other header.
        assertEquals(android.util.Pair("Cookie", "brinerel_session=s1"), shadowOf(shadowOf(gestionnaire).getRequest(0)).requestHeaders.single())
    }

    @Test
    fun revientEnArrierepuisFerme() {
        val activite = lancer().get()
        val vue = shadowOf(vueWeb(activite))
        vue.pushEntryToHistory("https://site.example")
        vue.pushEntryToHistory("https://site.example/commandes")

        activite.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, vue.goBackInvocations)
        assertFalse(activite.isFinishing)

        // With one entry left after goBack, this press finishes the activity instead; the count
        // staying at 1 shows goBack was not called again.
        activite.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, vue.goBackInvocations)
        assertTrue(activite.isFinishing)
    }
}
