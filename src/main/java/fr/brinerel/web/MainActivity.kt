/*
 * Shows the site in one full-screen WebView and connects it to Android features. onCreate first
 * creates the notification channel, reports the installation and asks for notification, location
 * and camera permissions. It then sets up the WebView, its clients, downloads and back navigation
 * before loading a page. Choosing a file takes two steps: onShowFileChooser stores the page's
 * callback in callbackFichier and opens a picker, and lanceurFichier later passes the chosen URIs
 * back through that same callback. Every finished page load tries to send the push token, and each
 * incoming intent decides which path of the site is loaded.
 */
package fr.brinerel.web

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.activity.result.contract.ActivityResultContracts

/** Vue web plein écran qui affiche le site dans l'appli. */
class MainActivity : ComponentActivity() {

    private lateinit var webView: WebView
    /**
     * The page's file-input callback that is still waiting for an answer. It is set only between
     * opening a picker and getting its result, and it is cleared before being answered.
     */
    private var callbackFichier: ValueCallback<Array<Uri>>? = null

    private val lanceurFichier =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { resultat ->
            val callback = callbackFichier ?: return@registerForActivityResult
            callbackFichier = null
            if (resultat.resultCode != Activity.RESULT_OK) {
                callback.onReceiveValue(null)
                return@registerForActivityResult
            }
            val donnees = resultat.data
            val uris = when {
                // A multiple selection comes as clipData and is checked first, while a single pick
                // comes in data. An OK result with neither gives an empty array, not null.
                donnees?.clipData != null ->
                    Array(donnees.clipData!!.itemCount) { donnees.clipData!!.getItemAt(it).uri }
                donnees?.data != null -> arrayOf(donnees.data!!)
                else -> emptyArray()
            }
            callback.onReceiveValue(uris)
        }

    /**
     * The grant results are ignored, so this request only puts up the system prompts.
     */
    private val lanceurPermissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Notifications, géolocalisation et caméra, demandées dès le lancement.
        ServiceFCM.creerCanal(this)
        SignalementInstallation.signaler(this)
        lanceurPermissions.launch(
            arrayOf(
                Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA
            )
        )

        // The WebView is built in code and is the whole content view.
        webView = WebView(this)
        setContentView(webView)

        webView.settings.apply {
            javaScriptEnabled = true
            // DOM storage lets the site keep localStorage data from one page to the next.
            domStorageEnabled = true
            setGeolocationEnabled(true)
            mediaPlaybackRequiresUserGesture = false
            // Marqueur de l'appli et de sa version dans le user-agent.
            userAgentString = "$userAgentString BrineRelApp/web-${SignalementInstallation.versionDe(this@MainActivity)}"
        }
        CookieManager.getInstance().setAcceptCookie(true)
        // Third-party cookies are enabled for this WebView only, since the call takes it as an
        // argument.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(vue: WebView, url: String?) {
                super.onPageFinished(vue, url)
                // This runs after every page load, so once the user logs in through the page, the
                // next load finds the session cookie and sends the token.
                ServiceFCM.envoyerJetonSiConnecte(this@MainActivity)
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            // Sélecteur de fichiers Android.
            override fun onShowFileChooser(
                vue: WebView,
                callback: ValueCallback<Array<Uri>>,
                params: FileChooserParams
            ): Boolean {
                // An earlier request that is still waiting is answered with null first, so it is
                // not left without a value when it is replaced.
                callbackFichier?.onReceiveValue(null)
                callbackFichier = callback
                // Returning true tells the WebView the request is being handled. If the picker
                // cannot be launched, the callback is cleared and false is returned.
                return try {
                    lanceurFichier.launch(
                        Intent.createChooser(params.createIntent(), "Choisir un fichier")
                    )
                    true
                } catch (erreur: Exception) {
                    callbackFichier = null
                    false
                }
            }

            // Géolocalisation accordée au seul site de l'appli, sans la retenir.
            override fun onGeolocationPermissionsShowPrompt(
                origine: String,
                callback: GeolocationPermissions.Callback
            ) {
                // The arguments are origin, allow (the site's own origin only) and retain = false.
                callback.invoke(origine, origine.trimEnd('/') == RACINE_SITE, false)
            }
        }

        // Téléchargements confiés au DownloadManager.
        webView.setDownloadListener { url, _, _, _, _ ->
            try {
                val requete = DownloadManager.Request(Uri.parse(url)).apply {
                    // The session cookie goes along, for files that the site serves only to a login.
                    addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url))
                    setNotificationVisibility(
                        DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                    )
                    // The file goes to the public Downloads folder, named after the URL's last
                    // path segment; for example, .../docs/facture.pdf is saved as facture.pdf.
                    // When the URL has no path segment, the name is "telechargement".
                    setDestinationInExternalPublicDir(
                        Environment.DIRECTORY_DOWNLOADS,
                        Uri.parse(url).lastPathSegment ?: "telechargement"
                    )
                }
                (getSystemService(DOWNLOAD_SERVICE) as DownloadManager).enqueue(requete)
            } catch (erreur: Exception) {
                // Any exception while building or queuing the request ends in this toast, and
                // nothing is retried.
                Toast.makeText(this, "Téléchargement impossible", Toast.LENGTH_LONG).show()
            }
        }

        // Back moves through the WebView history first, and the activity closes only when there is
        // no earlier page.
        onBackPressedDispatcher.addCallback(this) {
            if (webView.canGoBack()) {
                webView.goBack()
            } else {
                finish()
            }
        }

        chargerDepuisIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent pointing at the newest intent, because an activity that is
        // already running gets notification taps here rather than in onCreate.
        setIntent(intent)
        chargerDepuisIntent(intent)
    }

    /** Un clic sur une notification ouvre directement la page concernée. */
    private fun chargerDepuisIntent(intent: Intent) {
        val chemin = intent.getStringExtra(EXTRA_CHEMIN)
        // An extra of "commandes/12" loads RACINE_SITE/commandes/12, and no extra loads the site
        // root.
        webView.loadUrl(if (chemin != null) "$RACINE_SITE/$chemin" else RACINE_SITE)
    }

    companion object {
        /**
         * Geolocation is granted only to an origin equal to this root once a trailing slash is
         * trimmed.
         */
        private const val RACINE_SITE = "https://site.example"
        const val EXTRA_CHEMIN = "chemin"
    }
}
