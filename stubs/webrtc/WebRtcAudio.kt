/* STAND-IN of org.webrtc.audio (see WebRtc.kt): the audio device module CallService builds. */
package org.webrtc.audio

import android.content.Context

interface AudioDeviceModule

class JavaAudioDeviceModule private constructor() : AudioDeviceModule {
    class Builder(ctx: Context) {
        fun setUseHardwareAcousticEchoCanceler(on: Boolean) = this
        fun setUseHardwareNoiseSuppressor(on: Boolean) = this
        fun createAudioDeviceModule() = JavaAudioDeviceModule()
    }
    companion object {
        @JvmStatic fun builder(ctx: Context) = Builder(ctx)
    }
}
