package it.norralor.livetalk

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent

/**
 * Chiamata audio: apre l'URL ricevuto in una Custom Tab e tiene l'instradamento
 * audio di chiamata finché l'utente non torna all'app oppure arriva un intent con
 * scheme `livetalk-call`, che chiude la chiamata.
 */
class AudioCallActivity : AppCompatActivity() {

    /**
     * Ensures AudioRoute.release and finish run only once, even when an end intent and onResume
     * both fire.
     */
    private var ended = false

    /**
     * La Custom Tab copre la nostra Activity, che va in pausa: il resume
     * successivo significa che l'utente è tornato all'app e la chiamata si chiude.
     */
    private var pausedForTab = false
    private var tabLaunched = false

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(FontScale.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An end intent can also arrive as the first intent of a new instance; release is still
        // called, and it restores the prevMode and prevSpeaker values that are already stored.
        if (isEndIntent(intent)) {
            finishCall()
            return
        }
        val url = intent.getStringExtra("url")
        if (url.isNullOrEmpty()) {
            finish()
            return
        }
        // The audio route is claimed before the tab opens, so the call audio is routed even before
        // the first pause.
        AudioRoute.claim(this)
        launchTab(url)
    }

    private fun launchTab(url: String) {
        tabLaunched = true
        try {
            val ti = CustomTabsIntent.Builder().setShowTitle(true).build()
            ti.launchUrl(this, Uri.parse(url))
        } catch (e: Exception) {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (_: Exception) {
                Toast.makeText(this, "Impossibile aprire la chiamata", Toast.LENGTH_LONG).show()
                finishCall()
            }
        }
    }

    private fun isEndIntent(i: Intent?): Boolean = i?.data?.scheme == "livetalk-call"

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (isEndIntent(intent)) finishCall()
    }

    override fun onPause() {
        super.onPause()
        // Dopo il lancio della tab la pausa è dovuta alla tab stessa.
        if (tabLaunched) pausedForTab = true
    }

    override fun onResume() {
        super.onResume()
        // Primo resume dopo la tab = l'utente è tornato all'app: chiudiamo la chiamata.
        if (pausedForTab && !ended) finishCall()
    }

    override fun onDestroy() {
        // Distrutta senza intent di fine né resume (es. task rimosso): la rotta va rilasciata.
        if (tabLaunched) finishCall()
        super.onDestroy()
    }

    private fun finishCall() {
        if (ended) return
        ended = true
        AudioRoute.release(this)
        finish()
    }
}
