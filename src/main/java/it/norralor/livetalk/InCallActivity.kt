package it.norralor.livetalk

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer

// InCallActivity = schermata IN CHIAMATA (audio e video). Per il video ospita i due
// SurfaceViewRenderer (video dell'altro e anteprima locale sovrapposta).
//
// Il media (audio + video) è gestito da CallService: qui solo UI e comandi.
class InCallActivity : AppCompatActivity() {

    private var video = false
    private val main = Handler(Looper.getMainLooper())
    private var localRenderer: SurfaceViewRenderer? = null
    private var remoteRenderer: SurfaceViewRenderer? = null

    /**
     * Reposts itself every second. It is started in onResume and removed in onPause, so it runs
     * only while the screen is visible.
     */
    private val tick = object : Runnable {
        override fun run() {
            render()
            main.postDelayed(this, 1000)
        }
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(FontScale.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Layout video se richiesto dall'intent o se CallService ha già il video attivo.
        video = intent.getBooleanExtra("video", false) || CallService.video
        // Volume HARDWARE = volume della chiamata (stream in-call), non della musica/altro.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL)

        if (video) {
            setContentView(R.layout.activity_incall_video)
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            remoteRenderer = findViewById(R.id.remote_video)
            localRenderer = findViewById(R.id.local_video)
            findViewById<View>(R.id.incall_flip).setOnClickListener { CallService.switchCamera() }
            val flipRemote = findViewById<View>(R.id.incall_flip_remote)
            // The remote flip button stays visible only when the peer can be controlled.
            if (CallService.canControlPeer) {
                flipRemote.setOnClickListener {
                    CallService.flipRemoteCamera()
                    Toast.makeText(this, "Cambio la fotocamera dell'altro…", Toast.LENGTH_SHORT).show()
                }
            } else {
                flipRemote.visibility = View.GONE
            }
            findViewById<View>(R.id.incall_share).setOnClickListener {
                if (CallService.sharingScreen) CallService.stopScreenShare()
                else {
                    val mpm = getSystemService(MediaProjectionManager::class.java)
                    try { projectionLauncher.launch(mpm.createScreenCaptureIntent()) } catch (e: Exception) {}
                }
            }
        } else {
            setContentView(R.layout.activity_incall)
            findViewById<View>(R.id.incall_speaker).setOnClickListener { CallService.toggleSpeaker() }
        }

        findViewById<View>(R.id.incall_mute).setOnClickListener { CallService.toggleMute() }
        findViewById<View>(R.id.incall_hangup).setOnClickListener {
            CallService.hangup(); finish()
        }
        findViewById<TextView>(R.id.incall_peer).text =
            intent.getStringExtra("peer") ?: CallService.peer
    }

    /**
     * Registered as a field initialiser, because the Activity Result API requires registration
     * before the activity is started.
     */
    private val projectionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { res ->
        val data = res.data
        if (res.resultCode == Activity.RESULT_OK && data != null) {
            CallService.startScreenShare(data)
        }
    }

    override fun onResume() {
        super.onResume()
        // render always runs on the main thread, whichever thread invokes the listener.
        CallService.uiListener = { main.post { render() } }
        // Con video assicura che la camera sia accesa.
        if (video) CallService.ensureCameraOn()
        // render() gives an immediate refresh, and tick then keeps the screen updated once per
        // second.
        main.post(tick)
        render()
    }

    override fun onPause() {
        super.onPause()
        if (CallService.uiListener != null) CallService.uiListener = null
        main.removeCallbacks(tick)
    }

    override fun onDestroy() {
        super.onDestroy()
        releaseRenderers()
    }

    /** Inizializza ogni renderer una sola volta, quando il contesto EGL è disponibile.
     * Se il contesto EGL è ancora null NON marca "inizializzato", così
     * al re-tick successivo ritenta. */
    private var renderersInit = false
    private var localSink = false
    private var remoteSink = false
    private fun initRenderersIfNeeded() {
        if (!video || renderersInit) return
        // A null EGL context returns without setting renderersInit, so the next tick retries.
        val egl = CallService.eglContext() ?: return
        try {
            remoteRenderer?.init(egl, null)
            remoteRenderer?.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
            localRenderer?.init(egl, null)
            localRenderer?.setZOrderMediaOverlay(true)
            localRenderer?.setMirror(CallService.frontCamera)
            localRenderer?.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
            // Set only after both renderers are initialised. An exception leaves it false and
            // releases both, so the next tick initialises them again from the start.
            renderersInit = true
        } catch (e: Exception) { releaseRenderers() }
    }

    /** Aggancia locale/remoto ogni tick (dopo initRenderersIfNeeded), così il video
     * si aggancia anche se la track nasce dopo l'apertura della schermata. */
    private fun attachVideo() {
        if (!video) return
        initRenderersIfNeeded()
        if (!renderersInit) return
        val lr = localRenderer; val lt = CallService.localVideoTrack()
        // Each sink flag makes sure a track gets its renderer once. A track created after the
        // screen opened is attached on a later tick.
        if (!localSink && lr != null && lt != null) { lt.addSink(lr); localSink = true }
        val rr = remoteRenderer; val rt = CallService.remoteVideoTrack()
        if (!remoteSink && rr != null && rt != null) { rt.addSink(rr); remoteSink = true }
    }

    /** Stacca i renderer dalle track e li rilascia (onDestroy): niente sink/EGL appesi dopo
     * la chiusura della schermata. */
    private fun releaseRenderers() {
        val lr = localRenderer; val rr = remoteRenderer
        // Sinks are removed before the renderers are released, so tracks stop pushing frames into
        // released views.
        try { if (localSink && lr != null) CallService.localVideoTrack()?.removeSink(lr) } catch (e: Exception) {}
        try { if (remoteSink && rr != null) CallService.remoteVideoTrack()?.removeSink(rr) } catch (e: Exception) {}
        try { rr?.release() } catch (e: Exception) {}
        try { lr?.release() } catch (e: Exception) {}
        // The flags are reset so they match the released renderers.
        renderersInit = false; localSink = false; remoteSink = false
    }

    private fun render() {
        // Closes early only when the call is inactive with status "Chiusa". Any other inactive
        // state closes after the views are updated.
        if (!CallService.active && CallService.status == "Chiusa") { finish(); return }
        findViewById<TextView>(R.id.incall_peer).text = CallService.peer
        // The timer is shown only while connected. For example, 125 s shows "2:05". Otherwise the
        // status text is shown.
        val timer = if (CallService.connectedAt > 0 && CallService.status == "In chiamata") {
            fmt((System.currentTimeMillis() - CallService.connectedAt) / 1000)
        } else CallService.status
        findViewById<TextView>(R.id.incall_status).text = timer
        findViewById<TextView>(R.id.incall_mute).text = if (CallService.muted) "🔇" else "🎙️"

        if (!video) {
            findViewById<TextView>(R.id.incall_mute_lbl).text = if (CallService.muted) "Muto ●" else "Muto"
            findViewById<TextView>(R.id.incall_avatar).text = if (CallService.speaker) "🔊" else "🎧"
            findViewById<TextView>(R.id.incall_speaker_lbl).text =
                if (CallService.speaker) "Vivavoce ●" else "Vivavoce"
        } else {
            attachVideo()
            // Specchio dell'anteprima locale: frontale ribaltata, posteriore dritta.
            localRenderer?.setMirror(CallService.frontCamera)
            // The local preview stays hidden until the local track is attached.
            localRenderer?.visibility = if (localSink) View.VISIBLE else View.GONE
            findViewById<TextView>(R.id.incall_share).text = if (CallService.sharingScreen) "🛑" else "🖥️"
            // Durante la condivisione dello schermo il flip è inutile → nascosto.
            findViewById<View>(R.id.incall_flip).visibility = if (CallService.sharingScreen) View.GONE else View.VISIBLE
        }
        if (!CallService.active) finish()
    }

    /**
     * Minutes are not capped at 60: 3725 s gives "62:05".
     */
    private fun fmt(s: Long) = "%d:%02d".format(s / 60, s % 60)
}
