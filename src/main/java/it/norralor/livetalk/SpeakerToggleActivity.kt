package it.norralor.livetalk

import android.app.Activity
import android.os.Bundle

/**
 * Invisibile e istantanea: applica il comando audio e chiude, senza animazione.
 * Si apre con `livetalk-speaker://speaker|earpiece|volmax|volup|voldown`;
 * qualsiasi altro host (o nessuno) commuta lo speaker.
 */
class SpeakerToggleActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val data = intent?.data
        // Null data or any other scheme applies nothing and only closes; an unknown or missing
        // host with this scheme toggles the speaker.
        if (data != null && data.scheme == "livetalk-speaker") {
            when (data.host) {
                "speaker" -> AudioRoute.setSpeaker(this, true)
                "earpiece" -> AudioRoute.setSpeaker(this, false)
                "volmax" -> AudioRoute.setVoiceCallMax(this)
                "volup" -> AudioRoute.adjustVolume(this, true)
                "voldown" -> AudioRoute.adjustVolume(this, false)
                else -> AudioRoute.toggle(this)
            }
        }
        finish()
        // Zero for both animations makes closing instant, so the activity never visibly appears.
        overridePendingTransition(0, 0)
    }
}
