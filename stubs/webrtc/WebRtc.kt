/*
 * STAND-IN of the WebRTC engine (org.webrtc, io.getstream:stream-webrtc-android), for running
 * the app on this machine: the real package's native library loads only on Android. Only the
 * classes and members that CallService and InCallActivity call, with their signatures; no media
 * flows. It lets the call code run: offers and answers carry an SDP text, set descriptions call
 * back, ICE candidates are produced and taken, the connection reports CONNECTED once both
 * descriptions are set and a remote candidate arrived, tracks take sinks, cameras come from the
 * system CameraManager, SurfaceViewRenderer is a plain view. Compiled with the tests only, ahead
 * of the real classes.
 */
package org.webrtc

import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.projection.MediaProjection
import android.util.AttributeSet
import android.view.SurfaceView

interface EglBase {
    interface Context
    fun getEglBaseContext(): EglBase.Context
    companion object {
        /**
         * Returns an object whose context is an empty marker in this stub, unlike the library,
         * where create() sets up a real EGL context for rendering and encoding.
         */
        @JvmStatic fun create(): EglBase = object : EglBase {
            private val ctx = object : EglBase.Context {}
            override fun getEglBaseContext() = ctx
        }
    }
}

interface VideoEncoderFactory
interface VideoDecoderFactory
class DefaultVideoEncoderFactory(ctx: EglBase.Context?, intelVp8: Boolean, h264HighProfile: Boolean) : VideoEncoderFactory
class DefaultVideoDecoderFactory(ctx: EglBase.Context?) : VideoDecoderFactory

class MediaStream
class DataChannel
class RtpSender

class MediaConstraints {
    class KeyValuePair(@JvmField val key: String, @JvmField val value: String)
    @JvmField val mandatory: MutableList<KeyValuePair> = ArrayList()
}

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type {
        OFFER, PRANSWER, ANSWER, ROLLBACK;
        fun canonicalForm(): String = name.lowercase()
        companion object {
            @JvmStatic fun fromCanonicalForm(s: String): Type = valueOf(s.uppercase())
        }
    }
}

class IceCandidate(@JvmField val sdpMid: String, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)

interface SdpObserver {
    fun onCreateSuccess(desc: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String?)
    fun onSetFailure(error: String?)
}

interface VideoSink
interface CapturerObserver {
    fun onCapturerStarted(success: Boolean)
    fun onCapturerStopped()
}

open class MediaStreamTrack(private val id: String) {
    private var enabled = true
    fun id() = id
    fun enabled() = enabled
    fun setEnabled(on: Boolean): Boolean { enabled = on; return true }
}
class AudioTrack(id: String) : MediaStreamTrack(id)
class VideoTrack(id: String) : MediaStreamTrack(id) {
    val sinks = mutableListOf<VideoSink>()
    fun addSink(s: VideoSink) { sinks.add(s) }
    fun removeSink(s: VideoSink) { sinks.remove(s) }
}

open class MediaSource {
    var disposed = false
    fun dispose() { disposed = true }
}
class AudioSource : MediaSource()
class VideoSource(val isScreencast: Boolean) : MediaSource() {
    var started = false
    private val observer = object : CapturerObserver {
        override fun onCapturerStarted(success: Boolean) { started = success }
        override fun onCapturerStopped() { started = false }
    }
    fun getCapturerObserver(): CapturerObserver = observer
}

class RtpReceiver(private val track: MediaStreamTrack?) {
    fun track(): MediaStreamTrack? = track
}

class SurfaceTextureHelper private constructor() {
    var disposed = false
    fun dispose() { disposed = true }
    companion object {
        @JvmStatic fun create(threadName: String, ctx: EglBase.Context?): SurfaceTextureHelper = SurfaceTextureHelper()
    }
}

interface VideoCapturer {
    fun initialize(helper: SurfaceTextureHelper, ctx: Context, observer: CapturerObserver)
    fun startCapture(width: Int, height: Int, fps: Int)
    fun stopCapture()
    fun dispose()
}

interface CameraVideoCapturer : VideoCapturer {
    interface CameraSwitchHandler {
        fun onCameraSwitchDone(isFrontCamera: Boolean)
        fun onCameraSwitchError(errorDescription: String?)
    }
    interface CameraEventsHandler {
        fun onCameraError(err: String?)
        fun onCameraDisconnected()
        fun onCameraFreezed(err: String?)
        fun onCameraOpening(name: String?)
        fun onFirstFrameAvailable()
        fun onCameraClosed()
    }
    fun switchCamera(handler: CameraSwitchHandler)
}

/** Telecamere dal CameraManager del sistema. */
class Camera2Enumerator(ctx: Context) {
    private val cm = ctx.getSystemService(CameraManager::class.java)
    fun getDeviceNames(): Array<String> = cm.cameraIdList
    fun isFrontFacing(name: String) =
        cm.getCameraCharacteristics(name).get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT
    fun createCapturer(name: String, events: CameraVideoCapturer.CameraEventsHandler?): CameraVideoCapturer =
        CameraCapturer(this, name, events)
}

private class CameraCapturer(
    private val en: Camera2Enumerator, private var name: String,
    private val events: CameraVideoCapturer.CameraEventsHandler?,
) : CameraVideoCapturer {
    private var observer: CapturerObserver? = null
    private var running = false
    override fun initialize(helper: SurfaceTextureHelper, ctx: Context, observer: CapturerObserver) { this.observer = observer }
    /**
     * Reports the capturer as started and the first frame as available right away in this stub,
     * without opening any camera, whereas the library's Camera2 capturer opens the device
     * asynchronously.
     */
    override fun startCapture(width: Int, height: Int, fps: Int) {
        events?.onCameraOpening(name)
        running = true
        observer?.onCapturerStarted(true)
        events?.onFirstFrameAvailable()
    }
    override fun stopCapture() {
        if (!running) return
        running = false
        observer?.onCapturerStopped()
        events?.onCameraClosed()
    }
    override fun dispose() = stopCapture()
    /**
     * The library switches to the next name in the device list, whatever its facing, rather than
     * searching for the opposite orientation as this stub does.
     */
    override fun switchCamera(handler: CameraVideoCapturer.CameraSwitchHandler) {
        // Passa alla prima telecamera con l'orientamento opposto.
        val front = en.isFrontFacing(name)
        val other = en.getDeviceNames().firstOrNull { en.isFrontFacing(it) != front }
        if (other == null) { handler.onCameraSwitchError("Nessun'altra telecamera"); return }
        name = other
        handler.onCameraSwitchDone(en.isFrontFacing(other))
    }
}

class ScreenCapturerAndroid(private val permission: Intent, private val callback: MediaProjection.Callback) : VideoCapturer {
    private var observer: CapturerObserver? = null
    override fun initialize(helper: SurfaceTextureHelper, ctx: Context, observer: CapturerObserver) { this.observer = observer }
    /**
     * Starts no MediaProjection and ignores the permission intent and callback here, while the
     * library uses them to create a virtual display before frames arrive.
     */
    override fun startCapture(width: Int, height: Int, fps: Int) { observer?.onCapturerStarted(true) }
    override fun stopCapture() { observer?.onCapturerStopped() }
    override fun dispose() {}
}

class RendererCommon {
    interface RendererEvents
    enum class ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }
}

class SurfaceViewRenderer @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) :
    SurfaceView(ctx, attrs), VideoSink {
    var initialized = false
    var mirrored = false
    /**
     * Only sets a flag in this stub, while the library's init sets up an EGL renderer on the given
     * context.
     */
    fun init(ctx: EglBase.Context?, events: RendererCommon.RendererEvents?) { initialized = true }
    fun setScalingType(t: RendererCommon.ScalingType) {}
    fun setMirror(on: Boolean) { mirrored = on }
    fun release() { initialized = false }
}

class PeerConnection(private val observer: Observer) {
    enum class SdpSemantics { PLAN_B, UNIFIED_PLAN }
    enum class ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    class IceServer(@JvmField val urls: List<String>, @JvmField val username: String, @JvmField val password: String) {
        class Builder(private val urls: List<String>) {
            private var username = ""
            private var password = ""
            fun setUsername(u: String): Builder { username = u; return this }
            fun setPassword(p: String): Builder { password = p; return this }
            fun createIceServer() = IceServer(urls, username, password)
        }
        companion object {
            @JvmStatic fun builder(url: String) = Builder(listOf(url))
            @JvmStatic fun builder(urls: List<String>) = Builder(urls)
        }
    }

    class RTCConfiguration(@JvmField val iceServers: List<IceServer>) {
        @JvmField var sdpSemantics = SdpSemantics.UNIFIED_PLAN
        @JvmField var continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE
    }

    interface Observer {
        fun onSignalingChange(s: SignalingState)
        fun onIceConnectionChange(s: IceConnectionState)
        fun onIceConnectionReceivingChange(b: Boolean)
        fun onIceGatheringChange(s: IceGatheringState)
        fun onIceCandidate(c: IceCandidate)
        fun onIceCandidatesRemoved(c: Array<out IceCandidate>?)
        fun onAddStream(s: MediaStream?)
        fun onRemoveStream(s: MediaStream?)
        fun onDataChannel(d: DataChannel?)
        fun onRenegotiationNeeded()
        fun onAddTrack(r: RtpReceiver?, streams: Array<out MediaStream>?)
        fun onConnectionChange(s: PeerConnectionState)
    }

    val tracks = mutableListOf<MediaStreamTrack>()
    var local: SessionDescription? = null; private set
    var remote: SessionDescription? = null; private set
    var state = IceConnectionState.NEW; private set
    private var remoteCandidate = false
    private var remoteVideo = false
    private var version = 0

    /**
     * Returns null in this stub, whereas the library returns the new RtpSender and throws if
     * adding fails.
     */
    fun addTrack(track: MediaStreamTrack, streamIds: List<String>): RtpSender? { tracks.add(track); return null }

    private fun sdp(): String {
        val sb = StringBuilder("v=0\r\no=- ${System.identityHashCode(this)} ${++version} IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
        for (t in tracks) sb.append(if (t is VideoTrack) "m=video 9 UDP/TLS/RTP/SAVPF 96\r\n" else "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n")
            .append("a=msid:stream0 ${t.id()}\r\n")
        return sb.toString()
    }

    /**
     * The observer is called synchronously on the caller's thread here, while the library delivers
     * SDP callbacks asynchronously on its signaling thread.
     */
    fun createOffer(obs: SdpObserver, c: MediaConstraints) =
        obs.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp()))

    fun createAnswer(obs: SdpObserver, c: MediaConstraints) {
        if (remote == null) obs.onCreateFailure("no remote offer")
        else obs.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, sdp()))
    }

    fun setLocalDescription(obs: SdpObserver, d: SessionDescription) {
        local = d
        obs.onSetSuccess()
        // Un candidato host per ogni descrizione locale.
        observer.onIceCandidate(IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 ${9000 + version} typ host"))
        check()
    }

    fun setRemoteDescription(obs: SdpObserver, d: SessionDescription) {
        remote = d
        obs.onSetSuccess()
        if (!remoteVideo && d.description.contains("m=video")) {
            remoteVideo = true
            observer.onAddTrack(RtpReceiver(VideoTrack("remote-video")), arrayOf())
        }
        check()
    }

    /**
     * Only records that a candidate arrived in this stub, ignoring its fields.
     */
    fun addIceCandidate(c: IceCandidate): Boolean {
        if (remote == null) return false
        remoteCandidate = true
        check()
        return true
    }

    /**
     * Of the observer's callbacks, only onIceCandidate, onAddTrack, onIceConnectionChange and
     * onConnectionChange are ever called here, so onSignalingChange and onIceGatheringChange never
     * fire, unlike in the library.
     */
    private fun check() {
        if (state != IceConnectionState.CONNECTED && local != null && remote != null && remoteCandidate) {
            state = IceConnectionState.CONNECTED
            observer.onIceConnectionChange(state)
            observer.onConnectionChange(PeerConnectionState.CONNECTED)
        }
    }

    fun close() {
        state = IceConnectionState.CLOSED
        observer.onIceConnectionChange(state)
    }

    fun dispose() { tracks.clear() }
}

class PeerConnectionFactory private constructor() {
    class InitializationOptions private constructor() {
        class Builder(ctx: Context) {
            fun createInitializationOptions() = InitializationOptions()
        }
        companion object {
            @JvmStatic fun builder(ctx: Context) = Builder(ctx)
        }
    }

    class Builder {
        fun setAudioDeviceModule(adm: org.webrtc.audio.AudioDeviceModule?) = this
        fun setVideoEncoderFactory(f: VideoEncoderFactory?) = this
        fun setVideoDecoderFactory(f: VideoDecoderFactory?) = this
        fun createPeerConnectionFactory(): PeerConnectionFactory {
            check(initialized) { "PeerConnectionFactory.initialize was not called" }
            return PeerConnectionFactory()
        }
    }

    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(observer).also { last = it }
    fun createAudioSource(c: MediaConstraints) = AudioSource()
    fun createAudioTrack(id: String, src: AudioSource) = AudioTrack(id)
    fun createVideoSource(isScreencast: Boolean) = VideoSource(isScreencast)
    /**
     * The track is not linked to the source here, so captured frames never reach it or its sinks.
     */
    fun createVideoTrack(id: String, src: VideoSource) = VideoTrack(id)

    companion object {
        private var initialized = false
        /** L'ultima PeerConnection creata (per chi osserva la chiamata da fuori). */
        @Volatile var last: PeerConnection? = null
        @JvmStatic fun initialize(o: InitializationOptions) { initialized = true }
        @JvmStatic fun builder() = Builder()
    }
}
