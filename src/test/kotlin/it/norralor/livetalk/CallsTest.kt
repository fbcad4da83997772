/*
 * Exercises voice and video calling from alice's side against bob and carol test peers. It covers
 * outgoing and incoming call signalling, the WebRTC session run by CallService, in-call controls,
 * group video rooms, web audio calls and speaker links. An outgoing call passes through components
 * in order. ChatActivity starts CallActivity for ringing. On accept, CallActivity finishes and
 * starts CallService with a role, and InCallActivity follows. Robolectric records these started
 * intents instead of launching them, so each step is built by hand from the shadow application, as
 * callAccepted does. Bob acts as the remote WebRTC engine by sending rtc_answer and rtc_ice, and
 * the tests check CallService state, audio mode and what bob receives.
 */
package it.norralor.livetalk

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.net.Uri
import android.view.View
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowToast
import org.webrtc.PeerConnectionFactory
import org.webrtc.SurfaceViewRenderer

@RunWith(RobolectricTestRunner::class)
class CallsTest : ServerTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private val am get() = app.getSystemService(AudioManager::class.java)
    private lateinit var bob: Peer
    private lateinit var conv: String

    /**
     * Fresh alice and bob peers befriended; conv is their direct conversation id.
     */
    private fun pair() { bob = peer("bob"); conv = befriend(peer("alice"), bob) }
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun chatScreen(c: String = conv) =
        Robolectric.buildActivity(ChatActivity::class.java, Intent().putExtra("conv", c)).setup().get()
    private fun callScreen(i: Intent) = Robolectric.buildActivity(CallActivity::class.java, i).setup().get()
    /**
     * Sends a message of the given type in conv from bob, adding each pair as a top-level JSON
     * field.
     */
    private fun bobSends(type: String, vararg kv: Pair<String, Any>) =
        bob.send(JSONObject().put("type", type).put("conv", conv).apply { kv.forEach { put(it.first, it.second) } })

    /** Bob risponde all'offerta come farebbe il suo motore WebRTC. */
    private fun bobAnswers(video: Boolean) {
        bob.await("rtc_offer")
        // The answer holds one audio m-line, plus one video m-line when video is true.
        val sdp = "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n" + (if (video) "m=video 9 UDP/TLS/RTP/SAVPF 96\r\n" else "")
        bobSends("rtc_answer", "sdp" to JSONObject().put("type", "answer").put("sdp", sdp))
        bobSends("rtc_ice", "candidate" to JSONObject().put("candidate", "candidate:2 1 udp 1 127.0.0.1 9999 typ host")
            .put("sdpMid", "0").put("sdpMLineIndex", 0))
    }

    /** Chiamata in uscita accettata da Bob: avvia CallService e InCallActivity come farebbe Android. */
    private fun callAccepted(button: Int): Pair<CallService, InCallActivity> {
        // The button must start CallActivity with mode out. It is built from that recorded intent,
        // then bob's ring is awaited.
        chatScreen().findViewById<View>(button).performClick()
        val out = shadowOf(app).nextStartedActivity
        assertEquals("out", out.getStringExtra("mode"))
        val call = callScreen(out)
        val ring = bob.await("call_ring")
        waitFor { call.text(R.id.call_status) == "Sta squillando…" }
        // Accepting with the ring's call_id must finish the ringing screen and start CallService
        // as caller.
        bobSends("call_accept", "call_id" to ring.getString("call_id"))
        waitFor { call.isFinishing }
        val start = shadowOf(app).nextStartedService
        assertEquals(CallService.ACTION_START, start.action)
        assertEquals("caller", start.getStringExtra("role"))
        // The service is created before InCallActivity, each from the next intent the app started.
        val svc = Robolectric.buildService(CallService::class.java, start).create().startCommand(0, 1).get()
        val inCall = Robolectric.buildActivity(InCallActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        return svc to inCall
    }

    @Test fun outgoingAudioCallConnectsThenHangsUp() {
        pair(); appLogin("alice")
        val (_, inCall) = callAccepted(R.id.call_btn)
        assertTrue(Chat.callActive)
        // An accepted call switches audio to MODE_IN_COMMUNICATION before any SDP answer arrives.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.mode)
        // Nessuna risposta all'offerta: dopo 9 s parte il ciclo di ICE restart.
        assertTrue(bob.await("rtc_offer").getString("sdp").contains("m=audio"))
        // Passing 9 s with no answer starts the ICE restart cycle, shown as Riconnessione….
        later(9500); idle(100)
        assertEquals("Riconnessione…", CallService.status)
        bobAnswers(video = false)
        waitFor { CallService.status == "In chiamata" }
        // Alice must have sent at least one ICE candidate of her own.
        assertTrue(bob.all.any { it.getString("type") == "rtc_ice" && it.getString("from") == "alice" })
        // Once connected, the status becomes an elapsed timer such as 0:05.
        waitFor { Regex("\\d+:\\d\\d").matches(inCall.text(R.id.incall_status)) }
        inCall.findViewById<View>(R.id.incall_mute).performClick()
        waitFor { inCall.text(R.id.incall_mute_lbl) == "Muto ●" }
        inCall.findViewById<View>(R.id.incall_speaker).performClick()
        assertTrue(am.isSpeakerphoneOn)
        // Hang-up must send rtc_bye and intercom_end to bob, clear both active flags and restore
        // MODE_NORMAL.
        inCall.findViewById<View>(R.id.incall_hangup).performClick()
        bob.await("rtc_bye"); bob.await("intercom_end")
        assertFalse(CallService.active)
        assertFalse(Chat.callActive)
        assertEquals(AudioManager.MODE_NORMAL, am.mode)
        assertTrue(inCall.isFinishing)
    }

    @Test fun outgoingCallFailures() {
        pair()
        // Carol is befriended, then disconnected. The wait requires alice's contact list to show
        // carol with a false flag, so the call below meets an unreachable user.
        val carol = peer("carol"); val dmCarol = befriend(peers.first { it.user == "alice" }, carol); carol.close()
        appLogin("alice")
        waitFor { Chat.users.any { it.first == "carol" && !it.second } }
        chatScreen(dmCarol).findViewById<View>(R.id.call_btn).performClick()
        callScreen(shadowOf(app).nextStartedActivity)
        waitFor { ShadowToast.getTextOfLatestToast() == "Utente non raggiungibile" }

        // A video call rings with media videocall, and bob's reject ends it with a toast.
        chatScreen().findViewById<View>(R.id.video_btn).performClick()
        callScreen(shadowOf(app).nextStartedActivity)
        assertEquals("videocall", bob.await("call_ring").getString("media"))
        bobSends("call_reject")
        waitFor { ShadowToast.getTextOfLatestToast() == "Chiamata rifiutata" }

        chatScreen().findViewById<View>(R.id.call_btn).performClick()
        val c = callScreen(shadowOf(app).nextStartedActivity)
        bob.await("call_ring")
        // Cancelling from alice's ringing screen tells bob with reason canceled.
        c.findViewById<View>(R.id.call_reject).performClick()
        assertEquals("canceled", bob.await("call_canceled").getString("reason"))

        chatScreen().findViewById<View>(R.id.call_btn).performClick()
        callScreen(shadowOf(app).nextStartedActivity)
        bob.await("call_ring")
        // Left unanswered, the ring times out: the toast says Nessuna risposta and bob gets reason
        // timeout.
        later(45_000)
        assertEquals("Nessuna risposta", ShadowToast.getTextOfLatestToast())
        assertEquals("timeout", bob.await("call_canceled").getString("reason"))
    }

    @Test fun incomingCallAnswerRejectAndAutoAnswer() {
        pair()
        val carol = peer("carol"); val dmCarol = befriend(peers.first { it.user == "alice" }, carol)
        appLogin("alice")
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        bobSends("call_invite", "media" to "audio")
        // An incoming invite posts exactly one notification with reject and answer actions, and
        // its full-screen intent opens the call screen.
        waitFor { nm.allNotifications.isNotEmpty() }
        val n = nm.allNotifications.single()
        assertEquals(listOf("Rifiuta", "Rispondi"), n.actions.map { it.title.toString() })
        val call = callScreen(shadowOf(n.fullScreenIntent).savedIntent)
        assertEquals("Chiamata in arrivo…", call.text(R.id.call_status))
        call.findViewById<View>(R.id.call_accept).performClick()
        bob.await("call_accepted")
        waitFor { call.isFinishing }
        val start = shadowOf(app).nextStartedService
        assertEquals("callee", start.getStringExtra("role"))
        // Answering clears the notification and starts CallService as callee.
        assertTrue(nm.allNotifications.isEmpty())

        bobSends("call_invite", "media" to "audio")
        waitFor { nm.allNotifications.isNotEmpty() }
        // actions[0] is Rifiuta by the order asserted above, so opening its intent rejects the
        // call and clears currentCall.
        callScreen(shadowOf(nm.allNotifications.single().actions[0].actionIntent).savedIntent)
        bob.await("call_rejected")
        assertTrue(Chat.currentCall == null && nm.allNotifications.isEmpty())

        // Risposta automatica: con l'app in primo piano la chiamata si apre e risponde da sola.
        Chat.setAutoAnswer("bob", "audio")
        waitFor { Chat.autoAnswer["bob"] == "audio" }
        chatScreen()
        // Clears earlier started activities so the peek below sees only the one started by the
        // invite.
        shadowOf(app).clearNextStartedActivities()
        bobSends("call_invite", "media" to "audio")
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        val auto = shadowOf(app).nextStartedActivity
        // Auto-answer is carried on the intent as the boolean extra answer.
        assertTrue(auto.getBooleanExtra("answer", false))
        callScreen(auto)
        bob.await("call_accepted")

        // Durante la chiamata attiva un'altra chiamata è rifiutata da sola, senza squillo.
        Robolectric.buildService(CallService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        assertTrue(Chat.callActive)
        carol.send(JSONObject().put("type", "call_invite").put("conv", dmCarol).put("media", "audio"))
        carol.await("call_rejected")
        // No notification with a Rispondi action may exist, so the second call never rang.
        assertTrue(nm.allNotifications.none { n -> n.actions?.any { it.title == "Rispondi" } == true })
    }

    @Test fun videoCallRenderersFlipAndScreenShare() {
        val cm = shadowOf(app.getSystemService(CameraManager::class.java))
        // Registers front camera 0 and back camera 1 so flipping has a camera to switch to.
        for ((id, facing) in listOf("0" to CameraCharacteristics.LENS_FACING_FRONT, "1" to CameraCharacteristics.LENS_FACING_BACK)) {
            val ch = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(ch).set(CameraCharacteristics.LENS_FACING, facing)
            cm.addCamera(id, ch)
        }
        pair()
        // Bob concede ad Alice la risposta automatica video: lei può girargli la camera.
        bob.send(JSONObject().put("type", "auto_answer_set").put("username", "alice").put("mode", "video"))
        bob.await("contacts")
        appLogin("alice")
        val (_, inCall) = callAccepted(R.id.video_btn)
        assertTrue(CallService.video && CallService.canControlPeer)
        bobAnswers(video = true)
        waitFor { CallService.status == "In chiamata" }
        val remote = inCall.findViewById<SurfaceViewRenderer>(R.id.remote_video)
        val local = inCall.findViewById<SurfaceViewRenderer>(R.id.local_video)
        // The remote track gets its sink only after the connection, so it is waited for. The local
        // track already renders to local_video.
        waitFor { CallService.remoteVideoTrack()?.sinks?.contains(remote) == true }
        assertTrue(CallService.localVideoTrack()!!.sinks.contains(local))
        assertEquals(View.VISIBLE, local.visibility)
        assertTrue(CallService.frontCamera)
        inCall.findViewById<View>(R.id.incall_flip).performClick()
        waitFor { !CallService.frontCamera }
        // The remote flip sends rtc_cam to bob, marked as from alice.
        inCall.findViewById<View>(R.id.incall_flip_remote).performClick()
        assertEquals("alice", bob.await("rtc_cam").getString("from"))
        // Bob non ha il permesso di girare la camera di Alice.
        bobSends("rtc_cam"); idle(200)
        assertFalse(CallService.frontCamera)

        inCall.findViewById<View>(R.id.incall_share).performClick()
        val req = shadowOf(inCall).nextStartedActivityForResult
        // The capture request is answered with RESULT_OK and an empty intent. Sharing then hides
        // the flip button, and a second tap stops it.
        shadowOf(inCall).receiveResult(req.intent, Activity.RESULT_OK, Intent())
        waitFor { CallService.sharingScreen }
        waitFor { inCall.findViewById<View>(R.id.incall_flip).visibility == View.GONE }
        inCall.findViewById<View>(R.id.incall_share).performClick()
        waitFor { !CallService.sharingScreen }
        // After sharing stops, the last factory holds two tracks.
        assertTrue(PeerConnectionFactory.last!!.tracks.size == 2)

        // A remote rtc_bye ends the service and closes InCallActivity.
        bobSends("rtc_bye")
        waitFor { !CallService.active }
        waitFor { inCall.isFinishing }
    }

    @Test fun groupVideoOpensRoom() {
        pair()
        bob.send(JSONObject().put("type", "group_create").put("name", "Squadra").put("members", JSONArray().put("alice")))
        val gid = bob.await("groups").getJSONArray("groups").getJSONObject(0).getString("id")
        appLogin("alice")
        Chat.setEmail("a@b.it"); waitFor { Chat.myEmail == "a@b.it" }
        val chat = chatScreen(gid)
        // Groups have no audio call button. Video opens a room URL instead of going through
        // CallService.
        assertEquals(View.GONE, chat.findViewById<View>(R.id.call_btn).visibility)
        chat.findViewById<View>(R.id.video_btn).performClick()
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals("https://meet.localhost/livetalk-${gid.replace(':', '-')}#config.prejoinPageEnabled=false" +
            "&userInfo.displayName=%22alice%22&userInfo.email=%22a%40b.it%22", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test fun webAudioCallHoldsRouteUntilReturn() {
        pair(); appLogin("alice")
        Chat.openAudio(conv, "bob", "caller")
        val i = shadowOf(app).nextStartedActivity
        assertEquals(AudioCallActivity::class.java.name, i.component!!.className)
        // conv dm:alice:bob appears percent-encoded as dm%3Aalice%3Abob, followed by peer, role
        // and the login token.
        assertTrue(i.getStringExtra("url")!!.startsWith("${server.url}/audio?conv=dm%3Aalice%3Abob&peer=bob&role=caller&token="))
        val ctl = Robolectric.buildActivity(AudioCallActivity::class.java, i).setup()
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.mode)
        // The activity hands the same URL on to another activity and holds MODE_IN_COMMUNICATION
        // until the call ends.
        assertEquals(i.getStringExtra("url"), shadowOf(ctl.get()).nextStartedActivity.dataString)
        ctl.pause().resume()                          // tornato all'app: la chiamata finisce
        assertTrue(ctl.get().isFinishing)
        assertEquals(AudioManager.MODE_NORMAL, am.mode)

        val ctl2 = Robolectric.buildActivity(AudioCallActivity::class.java, i).setup()
        ctl2.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("livetalk-call://end")))
        assertTrue(ctl2.get().isFinishing)
        assertEquals(AudioManager.MODE_NORMAL, am.mode)

        // Third way out: destroying the activity without a resume also restores MODE_NORMAL.
        Robolectric.buildActivity(AudioCallActivity::class.java, i).setup().pause().stop().destroy()  // task rimosso
        assertEquals(AudioManager.MODE_NORMAL, am.mode)
    }

    @Test fun speakerLinks() {
        fun open(uri: String) = Robolectric.buildActivity(SpeakerToggleActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup().get().also { assertTrue(it.isFinishing) }
        // Each link finishes its activity at once, and speaker also sets MODE_IN_COMMUNICATION.
        open("livetalk-speaker://speaker")
        assertTrue(am.isSpeakerphoneOn)
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.mode)
        open("livetalk-speaker://earpiece")
        assertFalse(am.isSpeakerphoneOn)
        // An unrecognised host turns the speaker back on, the same as speaker.
        open("livetalk-speaker://altro")
        assertTrue(am.isSpeakerphoneOn)
        // Voice-call volume starts at 1, so volup gives 2 and voldown returns to 1. volmax jumps
        // to the stream's maximum.
        am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 1, 0)
        open("livetalk-speaker://volup")
        assertEquals(2, am.getStreamVolume(AudioManager.STREAM_VOICE_CALL))
        open("livetalk-speaker://voldown")
        assertEquals(1, am.getStreamVolume(AudioManager.STREAM_VOICE_CALL))
        open("livetalk-speaker://volmax")
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), am.getStreamVolume(AudioManager.STREAM_VOICE_CALL))
    }
}
