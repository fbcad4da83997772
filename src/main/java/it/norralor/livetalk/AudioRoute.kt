package it.norralor.livetalk

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager

/**
 * Instradamento audio in chiamata: auricolare interno o speaker, con preferenza
 * per cuffie e Bluetooth quando collegati.
 *
 * Mette AudioManager in MODE_IN_COMMUNICATION e sceglie l'uscita con
 * setCommunicationDevice (API 31+) oppure, in ripiego, con Bluetooth SCO e
 * setSpeakerphoneOn.
 */
object AudioRoute {
    private var claimed = false
    private var wantSpeaker = false
    private var defaultSpeaker = false
    private var prevMode = 0
    private var prevSpeaker = false
    private val routeHandler = Handler(Looper.getMainLooper())
    private var deviceCb: AudioDeviceCallback? = null
    private var appCtx: Context? = null
    // Wake lock di prossimità: spegne lo schermo quando il telefono è all'orecchio.
    private var proximity: PowerManager.WakeLock? = null

    fun claim(ctx: Context, useProximity: Boolean = true, defaultSpeaker: Boolean = false) {
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        if (!claimed) {
            // The pre-call mode and speaker state are saved only on the first claim, so a repeated
            // claim does not overwrite them with call values.
            prevMode = am.mode
            prevSpeaker = am.isSpeakerphoneOn
            claimed = true
        }
        try { am.mode = AudioManager.MODE_IN_COMMUNICATION } catch (_: Exception) {}
        // Default: auricolare interno (lo speaker si attiva col toggle), a meno
        // che la chiamata non richieda lo speaker come default.
        wantSpeaker = false
        // The parameter shadows the field, so this. is required to assign the field.
        this.defaultSpeaker = defaultSpeaker
        applyRoute(am)
        // Quando un dispositivo audio si collega o si scollega, la rotta viene riapplicata.
        appCtx = ctx.applicationContext
        // Registered once per claim/release cycle; release unregisters it and sets it to null so
        // the next claim registers it again.
        if (deviceCb == null) deviceCb = object : AudioDeviceCallback() {
            override fun onAudioDevicesAdded(added: Array<AudioDeviceInfo>) {
                // The callback runs on routeHandler (the main looper), the same thread as the
                // other route changes.
                appCtx?.let { reapply(it) }
            }
            override fun onAudioDevicesRemoved(removed: Array<AudioDeviceInfo>) {
                appCtx?.let { reapply(it) }
            }
        }.also { try { am.registerAudioDeviceCallback(it, routeHandler) } catch (_: Exception) {} }
        if (useProximity) acquireProximity(ctx)
    }

    /** Riapplica la rotta corrente (es. dopo un device change). */
    fun reapply(ctx: Context) {
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        applyRoute(am)
    }

    private fun applyRoute(am: AudioManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                val devices = am.availableCommunicationDevices
                // Primo device trovato seguendo l'ordine dei tipi dati.
                fun byType(vararg types: Int): AudioDeviceInfo? {
                    // Types are checked in the order given, so the earlier types in HEADSET_TYPES
                    // win over later ones even if both are present.
                    for (t in types) devices.firstOrNull { it.type == t }?.let { return it }
                    return null
                }
                val target = if (wantSpeaker) {
                    byType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
                } else {
                    // Cuffie/Bluetooth se presenti, altrimenti speaker (se è il
                    // default della chiamata) o auricolare interno.
                    byType(*HEADSET_TYPES) ?: byType(
                        if (defaultSpeaker) AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                        else AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
                    )
                }
                // If no device is found or setCommunicationDevice returns false, execution falls
                // through to the legacy SCO/speakerphone path below.
                if (target != null && am.setCommunicationDevice(target)) return
            } catch (_: Exception) {}
        }
        try {
            // Ripiego (API < 31 o nessun device scelto): auricolare Bluetooth preferito se presente.
            if (!wantSpeaker && am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                    .any { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }) {
                // SCO is chosen only if a Bluetooth SCO output exists and the speaker was not
                // asked for explicitly.
                am.startBluetoothSco()
                am.isBluetoothScoOn = true
                am.isSpeakerphoneOn = false
            } else {
                am.isBluetoothScoOn = false
                try { am.stopBluetoothSco() } catch (_: Exception) {}
                // With defaultSpeaker set, turning the toggle off leaves the speaker on in this
                // fallback path.
                am.isSpeakerphoneOn = wantSpeaker || defaultSpeaker
            }
        } catch (_: Exception) {}
    }

    // Tipi d'uscita preferiti sugli altoparlanti interni in chiamata, in ordine.
    private val HEADSET_TYPES = intArrayOf(
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        AudioDeviceInfo.TYPE_BLE_HEADSET,
        AudioDeviceInfo.TYPE_HEARING_AID,
        AudioDeviceInfo.TYPE_WIRED_HEADSET,
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
        AudioDeviceInfo.TYPE_USB_HEADSET,
    )

    /** Acquisisce il wake lock di prossimità se non è già tenuto. */
    private fun acquireProximity(ctx: Context) {
        try {
            val pm = ctx.applicationContext.getSystemService(Context.POWER_SERVICE) as? PowerManager
                ?: return
            if (proximity == null) {
                // Devices without a proximity sensor skip the lock, and the call goes on with the
                // screen kept on.
                if (!pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) return
                proximity = pm.newWakeLock(
                    PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                    "livetalk:call",
                ).apply { setReferenceCounted(false) }
            }
            // The timeout makes sure the lock is freed after 60*60*1000 ms = 1 hour even if
            // release is never called.
            if (proximity?.isHeld != true) proximity?.acquire(60 * 60 * 1000L) // 1h tetto
        } catch (_: Exception) {}
    }

    /** Speaker on/off esplicito (tasto speaker in chiamata). */
    fun setSpeaker(ctx: Context, on: Boolean) {
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        // The mode is set again in case something else changed it during the call.
        try { am.mode = AudioManager.MODE_IN_COMMUNICATION } catch (_: Exception) {}
        wantSpeaker = on
        applyRoute(am)
    }

    /**
     * Toggles based on wantSpeaker, not on the actual route, so when defaultSpeaker is set the
     * first press turns the speaker on.
     */
    fun toggle(ctx: Context) { setSpeaker(ctx, !wantSpeaker) }

    /** Alza o abbassa il volume del flusso voice-call (tasti volume laterali).
     *  FLAG_SHOW_UI mostra il HUD di sistema così l'utente vede il livello. */
    fun adjustVolume(ctx: Context, up: Boolean) {
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        val dir = if (up) AudioManager.ADJUST_RAISE else AudioManager.ADJUST_LOWER
        try { am.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, dir, AudioManager.FLAG_SHOW_UI) }
        catch (_: Exception) {}
    }

    /** Porta il volume del flusso voice-call al massimo. */
    fun setVoiceCallMax(ctx: Context) {
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        try {
            am.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0)
        } catch (_: Exception) {}
    }

    fun release(ctx: Context) {
        // Toglie l'ascolto dei cambi di device prima di ripristinare lo stato.
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        // The callback is unregistered first so that no reapply runs during the restore and
        // re-routes the audio.
        deviceCb?.let { cb -> try { am?.unregisterAudioDeviceCallback(cb) } catch (_: Exception) {} }
        deviceCb = null
        appCtx = null
        try {
            // On API 31+ the selected device is cleared; below that SCO is stopped, matching what
            // applyRoute may have turned on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) am?.clearCommunicationDevice()
            else { am?.isBluetoothScoOn = false; try { am?.stopBluetoothSco() } catch (_: Exception) {} }
            // The mode saved at the first claim is restored, and claimed is cleared so the next
            // claim saves fresh values.
            am?.mode = prevMode
            am?.isSpeakerphoneOn = prevSpeaker
        } catch (_: Exception) {}
        claimed = false
        wantSpeaker = false
        defaultSpeaker = false
        // Rilascia il wake lock di prossimità; lo schermo torna al timeout normale.
        try { if (proximity?.isHeld == true) proximity?.release() } catch (_: Exception) {}
        proximity = null
    }
}
