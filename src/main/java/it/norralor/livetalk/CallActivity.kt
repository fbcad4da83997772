/*
 * Shows the ringing screen for one outgoing or incoming call and turns button presses into Chat
 * call commands. Chat keeps the call itself in currentCall. The activity registers as
 * Chat.callListener in onResume and unregisters in onPause, so backend events reach it only while
 * it is in front. Outgoing calls play a ringback tone and give up after 45 seconds. Incoming calls
 * can be accepted or rejected straight from the launching intent. Each exit path calls finishCall,
 * which stops the tone, clears the incoming-call notification and closes the screen.
 */
package it.norralor.livetalk

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

// CallActivity = schermata di chiamata in arrivo / in uscita.
// La segnalazione della chiamata passa da Chat.
class CallActivity : AppCompatActivity(), Chat.CallListener {

    private lateinit var mode: String    // "in" (in arrivo) | "out" (in uscita)
    private lateinit var conv: String
    private lateinit var peer: String

    private val main = Handler(Looper.getMainLooper())
    /**
     * Posted only for outgoing calls, 45 seconds after onCreate. It tells the server the call was
     * cancelled for "timeout" before closing. onDestroy removes it, so it cannot fire after the
     * screen is gone.
     */
    private val timeout = Runnable {
        Chat.callCancel("timeout")
        finishCall("Nessuna risposta")
    }
    private var ringback: ToneGenerator? = null

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(FontScale.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Far accendere lo schermo sopra il lockscreen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_call)

        // Missing extras fall back to an incoming call and to the conv and peer of
        // Chat.currentCall. This lets a bare intent open the screen while a call is pending.
        mode = intent.getStringExtra("mode") ?: "in"
        conv = intent.getStringExtra("conv") ?: Chat.currentCall?.conv ?: ""
        peer = intent.getStringExtra("peer") ?: Chat.currentCall?.peer ?: "?"

        findViewById<TextView>(R.id.call_peer).text = peer
        val btnAccept = findViewById<Button>(R.id.call_accept)
        val btnReject = findViewById<Button>(R.id.call_reject)
        val status = findViewById<TextView>(R.id.call_status)

        // Rifiuto richiesto tramite l'extra "reject" dell'intent.
        if (mode == "in" && intent.getBooleanExtra("reject", false)) {
            // The Reject action of the incoming-call notification lands here. Chat.callReject
            // sends the refusal and clears the pending call, so no UI is shown.
            Chat.callReject()
            finish(); return
        }
        // Nessuna chiamata in corso (es. già terminata): esci subito.
        if (Chat.currentCall == null) { finish(); return }

        if (mode == "out") {
            status.text = "Sto chiamando…"
            btnAccept.visibility = View.GONE
            btnReject.text = "Annulla"
            btnReject.setOnClickListener { Chat.callCancel("canceled"); finishCall(null) }
            startRingback()
            // If no accept, rejection or cancel closes the screen within 45 000 ms, the timeout
            // runnable cancels the call.
            main.postDelayed(timeout, 45_000)
        } else { // in arrivo
            status.text = "Chiamata in arrivo…"
            btnReject.setOnClickListener { Chat.callReject(); finishCall(null) }
            btnAccept.setOnClickListener { answer() }
            // Risposta richiesta tramite l'extra "answer" dell'intent.
            if (intent.getBooleanExtra("answer", false)) answer()
        }
    }

    /**
     * Sends the accept and only updates the labels. The screen closes later, when onAccepted hands
     * the session to Chat.openMedia.
     */
    private fun answer() {
        Chat.callAccept()
        findViewById<TextView>(R.id.call_status).text = "Connessione…"
        findViewById<Button>(R.id.call_accept).visibility = View.GONE
        findViewById<Button>(R.id.call_reject).text = "Annulla"
    }

    // ---- eventi dal backend ----
    override fun onRinging() {
        runOnUiThread { findViewById<TextView>(R.id.call_status).text = "Sta squillando…" }
    }
    override fun onAccepted(url: String, media: String, conv: String, peer: String, role: String) {
        // Chat has already cleared currentCall before this event. openMedia starts the native call
        // or the video room, and the ringing screen closes.
        runOnUiThread { Chat.openMedia(url, media, conv, peer, role); finishCall(null) }
    }
    override fun onEnded(reason: String) {
        // Maps server reasons to a toast text. For example, "busy" gives the busy message, and any
        // unknown reason falls back to the generic ended message.
        val msg = when (reason) {
            "offline", "unavailable", "call_unavailable" -> "Utente non raggiungibile"
            "busy" -> "Utente occupato"
            "call_rejected" -> "Chiamata rifiutata"
            else -> "Chiamata terminata"
        }
        runOnUiThread { finishCall(msg) }
    }

    private fun startRingback() {
        // The guard stops a second call from creating another generator. If the constructor or
        // startTone throws, the field is reset so stopRingback has nothing to release.
        if (ringback != null) return
        try { ringback = ToneGenerator(AudioManager.STREAM_MUSIC, 70); ringback!!.startTone(ToneGenerator.TONE_SUP_RINGTONE) } catch (e: Exception) { ringback = null }
    }
    private fun stopRingback() {
        // Can be called repeatedly: after the first call the field is null and the null-checked
        // calls do nothing.
        try { ringback?.stopTone(); ringback?.release() } catch (e: Exception) {}
        ringback = null
    }

    /**
     * Exit path shared by the buttons, the timeout and the backend events. A null toast closes
     * without a message.
     */
    private fun finishCall(toast: String?) {
        stopRingback()
        toast?.let { Toast.makeText(this, it, Toast.LENGTH_SHORT).show() }
        Chat.cancelIncomingCall()
        finish()
    }

    override fun onResume() {
        super.onResume()
        // Events arriving while the screen is paused are not delivered to it. The currentCall
        // check below then closes the screen if the call ended meanwhile. Chat.connect does
        // nothing while a socket object already exists.
        Chat.callListener = this
        Chat.connect()
        if (Chat.currentCall == null) finishCall(null) // già chiusa mentre eravamo fuori
    }
    override fun onPause() {
        super.onPause()
        // The identity check leaves alone a listener that another screen registered in the
        // meantime.
        if (Chat.callListener === this) Chat.callListener = null
    }
    override fun onDestroy() {
        super.onDestroy()
        // Cancels the pending 45-second timeout so it cannot cancel a later call after this screen
        // is gone.
        main.removeCallbacks(timeout)
        stopRingback()
    }
}
