package it.norralor.livetalk

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioManager
import android.media.ToneGenerator
import android.media.projection.MediaProjection
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.DisplayMetrics
import androidx.core.app.NotificationCompat
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * Servizio in primo piano che gestisce la chiamata (voce, video, condivisione schermo),
 * così la chiamata continua anche a schermo spento o in background finché non si riaggancia.
 * La UI (InCallActivity) può morire e ripartire: legge lo stato da qui.
 */
class CallService : Service(), Chat.RtcListener {

    companion object {
        const val ACTION_START = "it.norralor.livetalk.CALL_START"
        const val CH = "livetalk_call"
        const val FG_ID = 3

        @Volatile
        var active = false
            private set
        @Volatile
        var peer = ""
            private set
        @Volatile
        var status = "Connessione…"
            private set
        @Volatile
        var muted = false
            private set
        @Volatile
        var speaker = false
            private set
        @Volatile
        var video = false
            private set
        @Volatile
        var frontCamera = true
            private set
        @Volatile
        var sharingScreen = false
            private set
        @Volatile
        var canControlPeer = false   // puoi pilotare la camera del peer → mostra "gira la camera"
            private set
        @Volatile
        var connectedAt = 0L         // ms epoch quando la media si è connessa
            private set

        private var eglBase: EglBase? = null
        private var factory: PeerConnectionFactory? = null
        private var factoryInit = false

        private var inst: CallService? = null

        fun toggleMute() { inst?.doToggleMute() }
        fun toggleSpeaker() { inst?.doToggleSpeaker() }
        fun hangup() { inst?.doHangup() }
        fun switchCamera() { inst?.doSwitchCamera() }
        fun flipRemoteCamera() { inst?.doFlipRemote() }
        fun startScreenShare(data: Intent) { inst?.doStartScreenShare(data) }
        fun stopScreenShare() { inst?.doStopScreenShare() }
        fun ensureCameraOn() { inst?.doEnsureCameraOn() }
        fun eglContext(): EglBase.Context? = eglBase?.eglBaseContext
        fun localVideoTrack(): VideoTrack? = inst?.localVideoTrack
        fun remoteVideoTrack(): VideoTrack? = inst?.remoteVideoTrack

        /** La UI si aggancia qui per ridisegnarsi (posta su main). */
        var uiListener: (() -> Unit)? = null
    }

    private val main = Handler(Looper.getMainLooper())
    private lateinit var peer_conv: String
    private var role = "callee"
    private var pc: PeerConnection? = null
    private var localVideoTrack: VideoTrack? = null
    // Impostato dal callback onAddTrack (fuori dal main) e letto dalla UI → @Volatile
    @Volatile
    private var remoteVideoTrack: VideoTrack? = null
    private var videoCapturer: CameraVideoCapturer? = null
    // Video source condiviso tra camera e schermo
    private var videoSource: VideoSource? = null
    private var surfaceHelper: SurfaceTextureHelper? = null
    // Aggiornati dagli eventi camera e dai thread di riavvio (fuori dal main) → @Volatile
    @Volatile private var camRunning = false
    @Volatile private var camRestarting = false

    // Vero mentre si passa tra camera e schermo
    @Volatile
    private var screenSwitching = false
    private var screenCapturer: VideoCapturer? = null   // attivo mentre si condivide lo schermo

    // Fonte audio della chiamata, rilasciata alla chiusura
    private var audioSource: AudioSource? = null
    private var audioTrack: AudioTrack? = null

    private var reconnectFlag = false
    private var iceUp = false
    private var reconnectTone: ToneGenerator? = null
    private var ended = false
    override fun onCreate() {
        super.onCreate()
        inst = this
        val nm = getSystemService(NotificationManager::class.java)
        val ch = NotificationChannel(CH, "Chiamata in corso", NotificationManager.IMPORTANCE_LOW)
        ch.setShowBadge(false)
        ch.setSound(null, null)
        nm.createNotificationChannel(ch)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent == null || intent.action != ACTION_START) { stopSelf(); return START_NOT_STICKY }
        // Without conv, no call can be addressed, so the service stops without touching the call
        // state.
        peer_conv = intent.getStringExtra("conv") ?: return START_NOT_STICKY.also { stopSelf() }
        peer = intent.getStringExtra("peer") ?: peer_conv
        role = intent.getStringExtra("role") ?: "callee"
        video = intent.getBooleanExtra("video", false)
        canControlPeer = intent.getBooleanExtra("camctl", false)
        speaker = false
        // Azzera lo stato della chiamata precedente prima di notificare la UI
        muted = false
        connectedAt = 0L
        // Se il servizio non può andare in primo piano, chiude subito la chiamata
        try {
            startForegroundNotif()
        } catch (e: Exception) {
            // If the foreground start fails, the call is marked closed and the UI is notified. No
            // media or signalling is started.
            active = false
            status = "Chiusa"
            notifyUi()
            stopSelf()
            return START_NOT_STICKY
        }
        active = true
        status = if (role == "caller") "Sto chiamando…" else "Connessione…"
        Chat.rtcListener = this
        // This is set before setupCall, so an incoming ring stops even before media is up.
        Chat.callActive = true       // lo squillo in arrivo si spegne subito
        notifyUi()
        AudioRoute.claim(this, !video, video)

        Thread { setupCall() }.start()
        return START_NOT_STICKY
    }

    // ---------- PeerConnection + media ----------

    private fun ensureFactory() {
        // The factory and EGL context live in the companion object and are created once per
        // process. Later calls reuse them, and finish never disposes them.
        if (factoryInit) return
        factoryInit = true
        // initialize must run before the builder below. This method runs on main, inside
        // setupCall's post.
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(applicationContext)
                .createInitializationOptions()
        )
        val adm = JavaAudioDeviceModule.builder(applicationContext)
            .setUseHardwareAcousticEchoCanceler(true)
            .setUseHardwareNoiseSuppressor(true)
            .createAudioDeviceModule()
        eglBase = EglBase.create()
        factory = PeerConnectionFactory.builder()
            .setAudioDeviceModule(adm)
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglBase?.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglBase?.eglBaseContext))
            .createPeerConnectionFactory()
    }

    /** Scarica i server ICE sul thread di rete, poi crea la PeerConnection e le tracce su main. */
    private fun setupCall() {
        // The ICE server fetch is a blocking HTTP call with a 6 s timeout. This is why setupCall
        // runs on its own thread and hops to main afterwards.
        val iceServers = fetchIceServers()
        main.post {
            // If hangup happened during the fetch, no PeerConnection is created.
            if (ended) return@post
            ensureFactory()
            val f = factory ?: return@post
            val rtc = PeerConnection.RTCConfiguration(iceServers).apply {
                sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
                // GATHER_CONTINUALLY keeps gathering candidates after network changes, which the
                // ICE-restart loop relies on.
                continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
            }
            pc = f.createPeerConnection(rtc, pcObserver) ?: return@post

            // Audio locale (sempre, anche in videochiamata)
            val am = MediaConstraints().apply {
                mandatory.add(MediaConstraints.KeyValuePair("googEchoCancellation", "true"))
                mandatory.add(MediaConstraints.KeyValuePair("googNoiseSuppression", "true"))
                mandatory.add(MediaConstraints.KeyValuePair("googAutoGainControl", "true"))
            }
            val src = f.createAudioSource(am)
            audioSource = src
            // The track starts with the current mute state, which was reset to false in
            // onStartCommand.
            audioTrack = f.createAudioTrack("audio0", src).also { it.setEnabled(!muted); pc?.addTrack(it, listOf("stream0")) }

            if (video) startCamera(f)

            if (role == "caller") makeOffer(false)
            armConnectWatchdog()
            // Riapplica la rotta audio dopo l'avvio della chiamata
            main.postDelayed({ if (!ended) AudioRoute.reapply(this) }, 800)
            main.postDelayed({ if (!ended) AudioRoute.reapply(this) }, 2000)
        }
    }

    private fun makeOffer(iceRestart: Boolean) {
        val p = pc ?: return
        val c = MediaConstraints()
        if (iceRestart) c.mandatory.add(MediaConstraints.KeyValuePair("IceRestart", "true"))
        p.createOffer(object : SimpleSdp() {
            override fun onCreateSuccess(desc: SessionDescription) {
                p.setLocalDescription(SimpleSdp(), desc)
                sendSdp("rtc_offer", desc)
            }
        }, c)
    }

    private fun makeAnswer() {
        val p = pc ?: return
        p.createAnswer(object : SimpleSdp() {
            override fun onCreateSuccess(desc: SessionDescription) {
                p.setLocalDescription(SimpleSdp(), desc)
                sendSdp("rtc_answer", desc)
            }
        }, MediaConstraints())
    }

    private fun sendSdp(type: String, desc: SessionDescription) {
        val sdp = JSONObject().put("type", desc.type.canonicalForm()).put("sdp", desc.description)
        Chat.sendRtc(JSONObject().put("type", type).put("conv", peer_conv).put("sdp", sdp))
    }

    // ---------- Segnalazione (RtcListener) ----------

    override fun onRtc(m: JSONObject) {
        val conv = m.optString("conv")
        // Signalling for other conversations arrives on the same listener. Only messages whose
        // conv matches this call are processed.
        if (conv != peer_conv) return
        main.post {
            // After the call ends, only closing messages are handled. Late offers, candidates or
            // camera requests must not act on a closed or null PeerConnection.
            if (ended && m.optString("type") != "rtc_bye" && m.optString("type") != "intercom_end") return@post
            when (m.optString("type")) {
                "rtc_offer" -> onRemoteSdp(m.optJSONObject("sdp"), true)
                "rtc_answer" -> onRemoteSdp(m.optJSONObject("sdp"), false)
                "rtc_ice" -> onRemoteIce(m.optJSONObject("candidate"))
                "rtc_bye", "intercom_end" -> finish("Chiusa")
                "rtc_reneg" -> if (role == "caller") makeOffer(true)
                "rtc_cam" -> if (video) {
                    val from = m.optString("from")
                    // A camera flip request from the peer is honoured only if
                    // Chat.mayControlMyCamera accepts the sender.
                    if (Chat.mayControlMyCamera(from)) doSwitchCamera()
                    // altrimenti ignora
                }
            }
        }
    }

    private var remoteSet = false
    private val pendingIce = ArrayList<IceCandidate>()

    private fun onRemoteSdp(sdp: JSONObject?, answer: Boolean) {
        val p = pc ?: return
        val d = sdp ?: return
        val type = SessionDescription.Type.fromCanonicalForm(d.optString("type"))
        p.setRemoteDescription(object : SimpleSdp() {
            override fun onSetSuccess() {
                // Candidates that arrive before the remote description is set cannot be added yet.
                // They are queued in pendingIce and added, in arrival order, once the description
                // is set. This callback runs on the WebRTC signaling thread, so that step goes to
                // main, where onRtc appends.
                main.post { remoteSet = true; drainIce() }
                // The answer is created only after setRemoteDescription succeeds, because creating
                // an answer needs the remote offer in place.
                if (answer) makeAnswer()
            }
        }, SessionDescription(type, d.optString("sdp")))
    }

    private fun onRemoteIce(c: JSONObject?) {
        val o = c ?: return
        val ice = IceCandidate(o.optString("sdpMid"), o.optInt("sdpMLineIndex"), o.optString("candidate"))
        // All access to pendingIce and remoteSet happens on main, via onRtc's post and the SDP
        // callback's post, so the list needs no lock.
        if (remoteSet) pc?.addIceCandidate(ice) else pendingIce.add(ice)
    }

    private fun drainIce() {
        for (i in pendingIce) pc?.addIceCandidate(i)
        pendingIce.clear()
    }

    // ---------- Video ----------

    // Riavvia il capture della camera senza toccare la PeerConnection.
    private fun restartCapture() {
        val cap = videoCapturer ?: return
        // camRestarting lets only one stop/start cycle run at a time. Error and freeze events that
        // arrive during a restart are ignored rather than queued.
        if (!video || ended || camRestarting) return
        camRestarting = true
        // stopCapture can block until the camera closes, so the restart runs off main.
        Thread {
            try {
                cap.stopCapture()
            } catch (e: Exception) {
            }
            try {
                cap.startCapture(640, 480, 30)
            } catch (e: Exception) {
            }
            // The flag is cleared even if stop or start threw, so a later error can retry.
            camRestarting = false
        }.start()
    }

    /** Riavvia la camera se non sta producendo frame. */
    private fun doEnsureCameraOn() {
        if (!video || ended || camRunning) return
        restartCapture()
    }

    private fun startCamera(f: PeerConnectionFactory) {
        try {
            // The false argument marks the source as non-screencast. The same source is later
            // reused for the screen, so the local and sent track never changes.
            val src = f.createVideoSource(false)
            videoSource = src
            val track = f.createVideoTrack("video0", src)
            localVideoTrack = track
            pc?.addTrack(track, listOf("stream0"))
            // If no camera exists, the video track stays in the PeerConnection without frames, and
            // the call continues.
            val cap = createCameraCapturer() ?: return
            videoCapturer = cap
            bindCapturer(cap, 640, 480, 30)
            notifyUi()
        } catch (e: Exception) {
            // niente camera: la videochiamata prosegue con il solo audio
        }
    }

    /** Camera frontale con fallback alla prima disponibile. */
    private fun createCameraCapturer(): CameraVideoCapturer? {
        val enumerator = Camera2Enumerator(this)
        var dev: String? = null
        for (name in enumerator.deviceNames) {
            if (enumerator.isFrontFacing(name)) { dev = name; break }
        }
        // A device without a front camera falls back to the first listed device. A device with no
        // cameras returns null.
        if (dev == null) dev = enumerator.deviceNames.firstOrNull() ?: return null
        // frontCamera reflects the device actually chosen, which may be a rear camera after the
        // fallback.
        frontCamera = enumerator.isFrontFacing(dev)
        return enumerator.createCapturer(dev, camEvents)
    }

    /** Collega un capturer (camera o schermo) al video source esistente + avvia. */
    private fun bindCapturer(cap: VideoCapturer, width: Int, height: Int, fps: Int) {
        val ctx = eglBase ?: return
        val vs = videoSource ?: return
        val helper = SurfaceTextureHelper.create("cap", ctx.eglBaseContext)
        // The new helper is created before the old one is disposed, so the video source is always
        // bound to a live helper. The capturer is then initialized on the new helper.
        try { surfaceHelper?.dispose() } catch (e: Exception) {}   // dispose del PRECEDENTE
        surfaceHelper = helper
        cap.initialize(helper, this, vs.getCapturerObserver())
        cap.startCapture(width, height, fps)
    }

    /** Condividi lo schermo (token = risultato di MediaProjectionManager).
     * Usa il video-source esistente: il peer vede la schermata al posto della camera. */
    private fun doStartScreenShare(data: Intent) {
        if (!video || ended || sharingScreen || screenSwitching) return
        if (videoSource == null) return
        if (localVideoTrack == null) return
        screenSwitching = true
        // aggiunge il tipo proiezione al servizio in primo piano
        try { startFg(true) } catch (e: Exception) { screenSwitching = false; return }
        Thread {
            try {
                val oldCam = videoCapturer
                // videoCapturer is cleared before disposal so that doSwitchCamera, restartCapture
                // and finish do not touch the released camera.
                videoCapturer = null
                try { oldCam?.stopCapture() } catch (e: Exception) {}
                try { oldCam?.dispose() } catch (e: Exception) {}

                val cb = object : MediaProjection.Callback() {
                    override fun onStop() { main.post { doStopScreenShare() } }   // revoca lato sistema
                }
                val sc = ScreenCapturerAndroid(data, cb)
                screenCapturer = sc

                // Limita il lato maggiore a 1280 px mantenendo le proporzioni.
                val dm: DisplayMetrics = resources.displayMetrics
                var w = dm.widthPixels
                var h = dm.heightPixels
                val big = maxOf(w, h)
                // This scales only when the longer side is over 1280, so smaller screens keep
                // their native size. For example, 1440x3200 gives r = 0.4, which yields 576x1280.
                if (big > 1280) {
                    val r = 1280.0 / big
                    w = (w * r).toInt(); h = (h * r).toInt()
                }
                // Both sides are rounded down to an even number, because many video encoders
                // reject odd frame sizes. For example, 1081 becomes 1080.
                w -= w % 2; h -= h % 2   // dimensioni pari
                bindCapturer(sc, w, h, 15)

                sharingScreen = true
                frontCamera = false          // lo schermo non è una camera frontale
                // Setting camRunning to true makes doEnsureCameraOn return early while the screen
                // is shared, so it never tries to restart a camera capturer that has been
                // disposed.
                camRunning = true            // niente riavvio della camera mentre condividi
                screenSwitching = false
                main.post { notifyUi() }
            } catch (e: Exception) {
                screenSwitching = false
                // On failure, doStopScreenShare runs with screenSwitching already false. It
                // disposes any partial screen capturer and remounts the camera.
                main.post { doStopScreenShare() }
            }
        }.start()
    }

    /** Smetti di condividere e riprendi la camera. È anche il callback quando
     * il sistema interrompe la proiezione. */
    fun doStopScreenShare() {
        if (ended || screenSwitching) return
        // This returns when there is nothing to undo: no sharing, no screen capturer, and a camera
        // already bound. If the camera is missing, it proceeds anyway to rebind it.
        if (!sharingScreen && screenCapturer == null && videoCapturer != null) return
        screenSwitching = true
        Thread {
            val sc = screenCapturer
            screenCapturer = null
            try { sc?.stopCapture() } catch (e: Exception) {}
            try { sc?.dispose() } catch (e: Exception) {}
            // Rimonta la camera (frontale, se presente) sul video source esistente.
            try {
                // The camera is remounted only when none is bound. This avoids initializing a
                // second capturer on the same video source.
                if (video && !ended && videoSource != null && videoCapturer == null) {
                    val cap = createCameraCapturer()
                    if (cap != null) { videoCapturer = cap; bindCapturer(cap, 640, 480, 30) }
                }
            } catch (e: Exception) {}
            sharingScreen = false
            screenSwitching = false
            main.post {
                // The foreground service is restarted without the projection type once sharing
                // stops.
                try { startFg(false) } catch (e: Exception) {}
                notifyUi()
            }
        }.start()
    }

    private fun doSwitchCamera() {
        try {
            videoCapturer?.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
                override fun onCameraSwitchDone(isFrontCamera: Boolean) {
                    // The switch callback arrives off main, so frontCamera is updated on main
                    // before the UI is notified.
                    main.post { frontCamera = isFrontCamera; notifyUi() }
                }
                override fun onCameraSwitchError(errorDescription: String?) {}
            })
        } catch (e: Exception) {}
    }

    /** Chiede al peer di girare la propria camera; il peer verifica con Chat.mayControlMyCamera. */
    private fun doFlipRemote() {
        Chat.sendRtc(JSONObject().put("type", "rtc_cam").put("conv", peer_conv))
    }

    // ---------- Eventi + riconnessione ----------

    private val camEvents = object : CameraVideoCapturer.CameraEventsHandler {
        override fun onFirstFrameAvailable() {
            camRunning = true
        }

        override fun onCameraError(err: String?) {
            camRunning = false
            restartCapture()
        }

        override fun onCameraFreezed(err: String?) {
            camRunning = false
            restartCapture()
        }

        override fun onCameraDisconnected() { camRunning = false }

        override fun onCameraClosed() { camRunning = false }

        override fun onCameraOpening(name: String?) {
        }
    }

    private val pcObserver = object : PeerConnection.Observer {
        override fun onIceCandidate(c: IceCandidate) {
            val cand = JSONObject().put("candidate", c.sdp).put("sdpMid", c.sdpMid).put("sdpMLineIndex", c.sdpMLineIndex)
            Chat.sendRtc(JSONObject().put("type", "rtc_ice").put("conv", peer_conv).put("candidate", cand))
        }
        override fun onAddTrack(r: RtpReceiver?, streams: Array<out MediaStream>?) {
            val t = r?.track()
            if (t is VideoTrack) {
                // This is a remote track callback, called off main. The field is @Volatile, and UI
                // work is posted to main.
                remoteVideoTrack = t
                main.post { notifyUi() }
            }
        }
        override fun onAddStream(s: MediaStream?) {}
        override fun onIceConnectionChange(s: PeerConnection.IceConnectionState) {
            main.post {
                when (s) {
                    PeerConnection.IceConnectionState.CONNECTED,
                    PeerConnection.IceConnectionState.COMPLETED -> {
                        iceUp = true
                        stopReconnect()
                        onConnected()
                    }
                    PeerConnection.IceConnectionState.DISCONNECTED,
                    PeerConnection.IceConnectionState.FAILED -> {
                        iceUp = false
                        startReconnect()
                    }
                    else -> {}
                }
            }
        }
        override fun onIceConnectionReceivingChange(b: Boolean) {}
        override fun onIceGatheringChange(s: PeerConnection.IceGatheringState) {}
        override fun onIceCandidatesRemoved(c: Array<out IceCandidate>?) {}
        override fun onSignalingChange(s: PeerConnection.SignalingState) {}
        override fun onRemoveStream(s: MediaStream?) {}
        override fun onDataChannel(d: DataChannel?) {}
        override fun onRenegotiationNeeded() {}
        override fun onConnectionChange(s: PeerConnection.PeerConnectionState) {}
    }

    private fun onConnected() {
        iceUp = true
        main.removeCallbacks(connectWatchdog)
        // connectedAt is set only on the first connection. A reconnect after an ICE restart keeps
        // the original start time.
        if (connectedAt == 0L) connectedAt = System.currentTimeMillis()
        status = "In chiamata"
        updateNotif()
        notifyUi()
    }

    /** Se la media non si connette entro 9 s, avvia lo stesso loop di riconnessione
     * usato per le disconnessioni. */
    private val connectWatchdog = Runnable { if (!ended && !iceUp) startReconnect() }
    private fun armConnectWatchdog() {
        main.removeCallbacks(connectWatchdog)
        // Re-arming first removes any pending watchdog, so there is at most one watchdog
        // scheduled.
        if (!ended && !iceUp) main.postDelayed(connectWatchdog, 9000)
    }

    private fun startReconnect() {
        if (!ended && !iceUp && !reconnectFlag) {
            // The flag is set before posting so that a second DISCONNECTED or FAILED event, or the
            // watchdog, arriving before the loop runs cannot start a second loop.
            reconnectFlag = true        // imposta SUBITO: niente rientro prima del post
            main.post(reconnectLoop)
        }
    }

    /** Tenta un ICE-restart ogni 2,5 s finché non torna, con beep tenue.
     * iceUp è il predicato: se è già tornato il loop si ferma. */
    private val reconnectLoop = object : Runnable {
        override fun run() {
            // iceUp is checked on every tick. A CONNECTED event between ticks therefore stops the
            // loop at its next run, even if stopReconnect has not removed it.
            if (ended || iceUp) { stopReconnect(); return }
            status = "Riconnessione…"
            notifyUi()
            playWaitBeep()
            // Only the caller sends offers. The callee asks the caller to send an ICE-restart
            // offer through rtc_reneg, so both sides never offer at once.
            if (role == "caller") makeOffer(iceRestart = true)
            else Chat.sendRtc(JSONObject().put("type", "rtc_reneg").put("conv", peer_conv))   // chiede al caller di rinegoziare
            // The loop reschedules itself every 2500 ms until ended or iceUp. stopReconnect
            // removes the pending run.
            main.postDelayed(this, 2500)
        }
    }

    private fun stopReconnect() {
        reconnectFlag = false
        main.removeCallbacks(reconnectLoop)
        main.removeCallbacks(connectWatchdog)
        try { reconnectTone?.stopTone() } catch (e: Exception) {}
    }

    private fun playWaitBeep() {
        try {
            if (reconnectTone == null) reconnectTone = ToneGenerator(AudioManager.STREAM_VOICE_CALL, 70)
            reconnectTone?.startTone(ToneGenerator.TONE_SUP_RINGTONE, 700)
        } catch (e: Exception) {}
    }

    // ---------- Controlli ----------

    private fun doToggleMute() {
        muted = !muted
        audioTrack?.setEnabled(!muted)
        notifyUi()
    }

    private fun doToggleSpeaker() {
        speaker = !speaker
        AudioRoute.setSpeaker(this, speaker)
        notifyUi()
    }

    private fun doHangup() {
        Chat.sendRtc(JSONObject().put("type", "rtc_bye").put("conv", peer_conv))
        // Both rtc_bye and intercom_end are sent. The receiving side treats either one as a close.
        Chat.sendRtc(JSONObject().put("type", "intercom_end").put("conv", peer_conv))
        finish("Chiusa")
    }

    private fun finish(reason: String) {
        if (ended) return
        ended = true
        active = false
        status = reason
        // The remote track is cleared before notifyUi, so the UI stops rendering it before the
        // PeerConnection closes.
        remoteVideoTrack = null
        notifyUi()
        stopReconnect()
        try { reconnectTone?.release() } catch (e: Exception) {}
        reconnectTone = null
        try { videoCapturer?.stopCapture() } catch (e: Exception) {}
        try { videoCapturer?.dispose() } catch (e: Exception) {}
        try { screenCapturer?.stopCapture() } catch (e: Exception) {}
        try { screenCapturer?.dispose() } catch (e: Exception) {}
        // Capturers are stopped before the source, helper and PeerConnection are released, so no
        // frame is delivered into a disposed object.
        try { videoSource?.dispose() } catch (e: Exception) {}
        try { surfaceHelper?.dispose() } catch (e: Exception) {}
        try { pc?.close(); pc?.dispose() } catch (e: Exception) {}
        try { audioSource?.dispose() } catch (e: Exception) {}   // Pulisci anche la fonte audio
        pc = null; audioSource = null; audioTrack = null; videoCapturer = null; screenCapturer = null; sharingScreen = false; videoSource = null; surfaceHelper = null; localVideoTrack = null
        if (Chat.rtcListener === this) Chat.rtcListener = null
        // finish is idempotent through ended. Both a remote bye and a local hangup converge here
        // exactly once.
        Chat.callActive = false      // il campanello può ri-squillare se ri-chiamano
        AudioRoute.release(this)     // rilascia la rotta anche se la UI non c'è (chiamata in background)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (inst === this) inst = null
        stopReconnect()
        try { reconnectTone?.release() } catch (e: Exception) {}
        reconnectTone = null
        Chat.callActive = false      // finish() fa già il reset; qui per sicurezza
        // The cleanup here runs only when finish was never called. After finish, the resources are
        // already null.
        if (!ended) {
            // distrutto senza finish(): rilascia comunque le risorse
            if (Chat.rtcListener === this) Chat.rtcListener = null
            try { videoCapturer?.stopCapture() } catch (e: Exception) {}
            try { videoCapturer?.dispose() } catch (e: Exception) {}
            try { screenCapturer?.stopCapture() } catch (e: Exception) {}
            try { screenCapturer?.dispose() } catch (e: Exception) {}
            try { pc?.close() } catch (e: Exception) {}
            try { audioSource?.dispose() } catch (e: Exception) {}   // libera anche il motore audio
            AudioRoute.release(this)
        }
    }

    /** Server ICE: STUN fisso + TURN da GET /api/turn.
     * Se il TURN non è ottenibile resta solo lo STUN. */
    private fun fetchIceServers(): List<PeerConnection.IceServer> {
        var list: List<PeerConnection.IceServer> =
            listOf(PeerConnection.IceServer.builder("stun:meet.voicehub.example:3478").createIceServer())
        try {
            val url = Chat.serverUrl.trimEnd('/') + "/api/turn?token=" + Uri.encode(Chat.token)
            val resp = OkHttpClient.Builder().callTimeout(6, TimeUnit.SECONDS).build()
                .newCall(Request.Builder().url(url).build()).execute()
            // With no response body, only the STUN entry is used.
            val body = resp.body?.string() ?: return list
            resp.close()
            val arr = JSONObject(body).optJSONArray("iceServers") ?: return list
            val servers = ArrayList<PeerConnection.IceServer>()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val b = ArrayList<String>()
                val u = o.opt("urls")
                // urls may be either a single string or an array, as in the standard RTCIceServer
                // shape. Entries without any URL are skipped.
                if (u is JSONArray) for (j in 0 until u.length()) b.add(u.getString(j)) else if (u is String) b.add(u)
                if (b.isNotEmpty()) {
                    val ice = PeerConnection.IceServer.builder(b)
                    if (o.has("username")) ice.setUsername(o.optString("username"))
                    if (o.has("credential")) ice.setPassword(o.optString("credential"))
                    servers.add(ice.createIceServer())
                }
            }
            // The fixed STUN entry is replaced only when at least one TURN or STUN server was
            // parsed.
            if (servers.isNotEmpty()) list = servers
        } catch (e: Exception) {
            // TURN non ottenibile → resta solo STUN
        }
        return list
    }

    // ---------- Notifica persistente + consegna UI ----------

    private fun startForegroundNotif() {
        // Il tipo proiezione si aggiunge solo mentre si condivide lo schermo.
        startFg(sharingScreen)
    }

    private fun startFg(withProjection: Boolean) {
        val notif = buildNotif()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            var types = 0
            // The camera foreground type is requested only for video calls on API 30 and above.
            // The microphone type is always included.
            if (video && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
            types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            // This bit is set only while sharing, through startFg(true).
            if (withProjection) types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
            startForeground(FG_ID, notif, types)
        } else {
            startForeground(FG_ID, notif)
        }
    }

    private fun updateNotif() {
        // The same FG_ID is reused, so this updates the foreground notification instead of posting
        // a second one.
        getSystemService(NotificationManager::class.java).notify(FG_ID, buildNotif())
    }

    private fun buildNotif(): Notification {
        val open = Intent(this, InCallActivity::class.java)
            .putExtra("conv", peer_conv).putExtra("peer", peer).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Request code 30 and FLAG_UPDATE_CURRENT mean each rebuild replaces the same
        // PendingIntent with the current conv and peer extras.
        val pi = PendingIntent.getActivity(this, 30, open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        return NotificationCompat.Builder(this, CH)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle("📞 $peer")
            .setContentText(status)
            .setOngoing(true)
            .setContentIntent(pi)
            .build()
    }

    // Chiamabile da qualsiasi thread: posta su main prima di toccare la UI.
    private fun notifyUi() {
        main.post { uiListener?.invoke() }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private open class SimpleSdp : SdpObserver {
        override fun onCreateSuccess(desc: SessionDescription) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(error: String?) {}
        override fun onSetFailure(error: String?) {}
    }
}
