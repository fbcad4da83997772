/*
 * Tests the rules of the Chat singleton without a live connection. Each test feeds frames to
 * Chat.handle through h() or msg(), or calls Chat methods directly. It then checks Chat's public
 * state, the posted notifications, the vibrator and the private outbox. Chat keeps its state
 * between tests, so setUp logs in as bob through the shared preferences and calls resetChat before
 * every test. A direct conversation has the form dm:<user>:<user> and has the same id from either
 * side, while a group is named by its id.
 */
package it.norralor.livetalk

import android.app.NotificationManager
import android.content.Context
import android.os.Vibrator
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Le regole di Chat, dando a Chat.handle il JSON che manderebbe il server. */
@RunWith(RobolectricTestRunner::class)
class ChatRulesTest {
    /**
     * A getter, so each use reads the current Robolectric application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Shadow of the system NotificationManager, used to count and read the posted notifications.
     */
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * Writes a token and the user name straight into preferences, then calls resetChat so Chat
     * reads them as it would on a fresh start.
     */
    private fun loginAs(me: String) {
        app.getSharedPreferences("livetalk", Context.MODE_PRIVATE).edit()
            .putString("token", "t").putString("", me).commit()
        resetChat()
    }
    /**
     * Builds a frame from the type plus key/value pairs and hands it to Chat.handle. Values typed
     * Any go through JSONObject.put(String, Object), so Long ids stay numbers.
     */
    private fun h(type: String, vararg kv: Pair<String, Any>) =
        Chat.handle(JSONObject().put("type", type).apply { kv.forEach { put(it.first, it.second) } })
    /**
     * ts equals id, so a message with a higher id is also newer.
     */
    private fun msg(id: Long, conv: String, sender: String, text: String) =
        JSONObject().put("id", id).put("conv", conv).put("sender", sender).put("text", text).put("ts", id)

    @Before fun setUp() = loginAs("bob")

    /**
     * As bob, dmConv("alice") gives dm:alice:bob, and as alice, dmConv("bob") gives the same id.
     * convName shows the other user. Group names come from setGroups, and an unknown group id
     * falls back to "Gruppo".
     */
    @Test fun conversationNames() {
        assertEquals("dm:alice:bob", Chat.dmConv("alice"))
        assertEquals("alice", Chat.convName("dm:alice:bob"))
        loginAs("alice")
        assertEquals("dm:alice:bob", Chat.dmConv("bob"))
        assertEquals("bob", Chat.convName("dm:alice:bob"))
        assertFalse(Chat.isGroup("dm:alice:bob"))
        Chat.setGroups(JSONArray().put(JSONObject().put("id", "g:1").put("name", "Squadra")))
        assertTrue(Chat.isGroup("g:1"))
        assertEquals("Squadra", Chat.convName("g:1"))
        assertEquals("Gruppo", Chat.convName("g:9"))
    }

    @Test fun initFillsStateButNotTheOpenConv() {
        // The open conversation is set first, so init must skip its unread count.
        Chat.visibleConv = "dm:bob:carol"
        h("init", "users" to JSONArray().put(JSONObject().put("username", "alice").put("online", true))
                .put(JSONObject().put("username", "helper").put("bot", true))
                .put(JSONObject().put("username", "carol")),
            "groups" to JSONArray().put(JSONObject().put("id", "g:1").put("name", "Squadra")),
            "last" to JSONObject().put("dm:alice:bob", msg(1, "dm:alice:bob", "alice", "ciao")),
            "unread" to JSONObject().put("dm:alice:bob", 2).put("dm:bob:carol", 3),
            "task_unseen" to JSONArray().put("g:1"),
            "media" to JSONObject().put("transcribe", true).put("tts", true))
        // helper is a bot and carol has no online key, so both are listed as offline while keeping
        // their place in users.
        assertEquals(listOf("alice" to true, "helper" to false, "carol" to false), Chat.users)
        assertEquals(setOf("helper"), Chat.bots)
        assertEquals("Squadra", Chat.convName("g:1"))
        assertEquals("ciao", Chat.lastMsgs["dm:alice:bob"]!!.getString("text"))
        // The count of 3 for dm:bob:carol is dropped because that conversation is visibleConv.
        assertEquals(mapOf("dm:alice:bob" to 2), Chat.unread)
        assertEquals(setOf("g:1"), Chat.taskUnseen)
        assertTrue(Chat.mediaTranscribe && Chat.mediaTts)
    }

    @Test fun messageInAnotherConvCountsAndNotifies() {
        Chat.visibleConv = "dm:bob:carol"
        // The message is in a conversation that is not on screen, so it raises the unread count to
        // 1 and posts a notification titled with the sender.
        Chat.handle(msg(5, "dm:alice:bob", "alice", "ehi").put("type", "msg"))
        assertEquals(1, Chat.unread["dm:alice:bob"])
        assertEquals("alice", nm.allNotifications.single().extras.getString("android.title"))
        // Nella conv aperta niente contatore né notifica; un proprio messaggio non conta.
        Chat.handle(msg(6, "dm:bob:carol", "carol", "qui").put("type", "msg"))
        Chat.handle(msg(7, "dm:alice:bob", "bob", "mio").put("type", "msg"))
        assertNull(Chat.unread["dm:bob:carol"])
        assertEquals(1, Chat.unread["dm:alice:bob"])
        assertEquals(1, nm.allNotifications.size)
        // Even a message that is not counted still replaces the conversation's last message.
        assertEquals("mio", Chat.lastMsgs["dm:alice:bob"]!!.getString("text"))
    }

    @Test fun groupNotificationNamesGroupAndSender() {
        Chat.setGroups(JSONArray().put(JSONObject().put("id", "g:1").put("name", "Squadra")))
        // The text is empty but there is an attachment, so the notification text falls back to the
        // attachment name.
        Chat.handle(msg(5, "g:1", "alice", "").put("type", "msg").put("att", JSONObject().put("name", "foto.png")))
        val n = nm.allNotifications.single()
        // For a group, the title joins the group name and the sender with " · ".
        assertEquals("Squadra · alice", n.extras.getString("android.title"))
        assertEquals("📎 foto.png", n.extras.getCharSequence("android.text").toString())
    }

    @Suppress("UNCHECKED_CAST")
    @Test fun ackRemovesOutboxEntry() {
        // outbox is private, so it is read by reflection. The test treats it as a map from cid to
        // the command's JSON text.
        val outbox = Chat::class.java.getDeclaredField("outbox").apply { isAccessible = true }.get(Chat) as Map<String, String>
        // Cleared so that single() below sees only the entry this test adds.
        outbox as MutableMap<String, String>; outbox.clear()
        // contactAdd trims and lowercases the name, then queues one command stored under its own
        // cid.
        Chat.contactAdd("  Alice ")
        val (cid, cmd) = outbox.entries.single().toPair()
        assertEquals("alice", JSONObject(cmd).getString("username"))
        assertEquals(cid, JSONObject(cmd).getString("cid"))
        // An ack with an unknown cid leaves the outbox as it is; only the matching cid removes the
        // entry.
        h("ack", "cid" to "altro")
        assertEquals(1, outbox.size)
        h("ack", "cid" to cid)
        assertTrue(outbox.isEmpty())
        Chat.contactAdd("   ")   // vuoto: ignorato
        assertTrue(outbox.isEmpty())
    }

    /**
     * Only frames whose id matches the stored last message change it. Edit 8 and delete 8 leave
     * message 9 alone, while edit 9 changes its text and hidden 9 removes the entry.
     */
    @Test fun editAndDeleteUpdateLastMessage() {
        Chat.lastMsgs["dm:alice:bob"] = msg(9, "dm:alice:bob", "alice", "prima")
        h("edit", "conv" to "dm:alice:bob", "id" to 8L, "text" to "altro", "edited" to 1L)
        assertEquals("prima", Chat.lastMsgs["dm:alice:bob"]!!.getString("text"))
        h("edit", "conv" to "dm:alice:bob", "id" to 9L, "text" to "dopo", "edited" to 2L)
        assertEquals("dopo", Chat.lastMsgs["dm:alice:bob"]!!.getString("text"))
        h("delete", "conv" to "dm:alice:bob", "id" to 8L)
        assertTrue("dm:alice:bob" in Chat.lastMsgs)
        h("hidden", "conv" to "dm:alice:bob", "id" to 9L)
        assertFalse("dm:alice:bob" in Chat.lastMsgs)
    }

    /**
     * Drafts are kept per conversation and per user. bob is me, so his own typing is ignored.
     * Empty text removes the user's draft, and a real message from that user also clears it.
     */
    @Test fun typingFillsAndClearsDrafts() {
        h("typing", "conv" to "dm:alice:bob", "user" to "alice", "text" to "sto scri")
        h("typing", "conv" to "dm:alice:bob", "user" to "bob", "text" to "mio")
        assertEquals(mapOf("alice" to "sto scri"), Chat.drafts["dm:alice:bob"])
        h("typing", "conv" to "dm:alice:bob", "user" to "alice", "text" to "")
        // The conversation's map stays, only emptied.
        assertEquals(emptyMap<String, String>(), Chat.drafts["dm:alice:bob"])
        h("typing", "conv" to "dm:alice:bob", "user" to "alice", "text" to "di nuovo")
        Chat.handle(msg(3, "dm:alice:bob", "alice", "di nuovo").put("type", "msg"))
        assertEquals(emptyMap<String, String>(), Chat.drafts["dm:alice:bob"])
    }

    @Test fun taskBadgeRules() {
        val task = JSONObject().put("id", 1).put("title", "Spesa")
        // The task came from bob, who is me, so there is no badge.
        h("task", "conv" to "dm:alice:bob", "task" to task, "act" to "add", "by" to "bob")
        assertTrue(Chat.taskUnseen.isEmpty())
        Chat.visibleTasksConv = "dm:alice:bob"
        // The task came from alice, but its conversation's task list is open, so there is still no
        // badge and no notification.
        h("task", "conv" to "dm:alice:bob", "task" to task, "act" to "done", "by" to "alice")
        assertTrue(Chat.taskUnseen.isEmpty())
        assertTrue(nm.allNotifications.isEmpty())
        Chat.visibleTasksConv = null
        h("task_del", "conv" to "dm:alice:bob", "id" to 1L, "title" to "Spesa", "by" to "alice")
        // With no task list open, a deletion by alice marks the conversation unseen and posts a
        // notification.
        assertEquals(setOf("dm:alice:bob"), Chat.taskUnseen)
        assertEquals("🗑 Attività eliminata: Spesa", nm.allNotifications.single().extras.getCharSequence("android.text").toString())
        Chat.tasksSeen("dm:alice:bob")
        // tasksSeen clears the badge and also cancels the task notification.
        assertTrue(Chat.taskUnseen.isEmpty() && nm.allNotifications.isEmpty())
    }

    /**
     * Simulates an incoming call in the direct conversation with the caller; media defaults to
     * "audio".
     */
    private fun ring(from: String, callId: String, media: String = "audio") =
        h("call_ring", "conv" to Chat.dmConv(from), "call_id" to callId, "from" to from, "media" to media, "url" to "")

    @Test fun incomingRingRules() {
        val vib = shadowOf(app.getSystemService(Vibrator::class.java))
        ring("alice", "c1")
        // The first ring stores an inbound currentCall, posts a notification with two actions and
        // starts the vibrator.
        assertEquals("in", Chat.currentCall!!.dir)
        assertEquals(listOf("Rifiuta", "Rispondi"), nm.allNotifications.single().actions.map { it.title.toString() })
        assertTrue(vib.isVibrating)
        // Cancelled so the next check sees only notifications posted by the repeated ring.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        ring("alice", "c1")                      // stesso squillo ripetuto: nessuna nuova notifica
        assertTrue(nm.allNotifications.isEmpty())
        ring("carol", "c2")                      // un'altra chiamata: rifiutata, resta la prima
        assertEquals("alice", Chat.currentCall!!.peer)
        Chat.callActive = true                   // la chiamata parte: lo squillo si spegne
        assertFalse(vib.isVibrating)
        Chat.callActive = false
    }

    @Test fun autoAnswerModes() {
        // Per-user auto_answer modes arrive with contacts. Only "video" and "both" let that peer
        // control my camera, and a user with no entry gets nothing.
        h("contacts", "users" to JSONArray(), "auto_answer" to JSONObject()
            .put("alice", "audio").put("carol", "video").put("dave", "both"))
        assertFalse(Chat.mayControlMyCamera("alice"))
        assertTrue(Chat.mayControlMyCamera("carol"))
        assertTrue(Chat.mayControlMyCamera("dave"))
        assertFalse(Chat.mayControlMyCamera("erin"))
        ring("alice", "c1", "audio")             // audio da chi ha "audio": risposta automatica
        assertEquals("📞 Risposta automatica…", nm.allNotifications.single().extras.getCharSequence("android.text").toString())
        // clearCall drops the first call, so the next ring is not refused as a second call.
        Chat.clearCall()
        ring("alice", "c2", "videocall")         // video da chi ha solo "audio": squilla
        assertEquals("📞 Chiamata in arrivo", nm.allNotifications.single().extras.getCharSequence("android.text").toString())
    }

    @Test fun callAcceptedPicksRoleAndRemoteCam() {
        var got = ""
        // The listener records role, peer and media, so each accepted call can be checked as one
        // string.
        Chat.callListener = object : Chat.CallListener {
            override fun onAccepted(url: String, media: String, conv: String, peer: String, role: String) { got = "$role $peer $media" }
        }
        assertFalse(Chat.callInvite("g:1", "audio"))     // niente chiamate nei gruppi
        assertTrue(Chat.callInvite(Chat.dmConv("alice"), "videocall"))
        assertFalse(Chat.callInvite(Chat.dmConv("carol"), "audio"))   // una alla volta
        h("call_accepted", "conv" to Chat.dmConv("alice"), "media" to "videocall", "remote_cam" to true)
        assertEquals("caller alice videocall", got)
        assertTrue(Chat.pendingCamCtl)
        // call_accepted also clears currentCall, which lets a new ring from alice become the
        // current call.
        assertNull(Chat.currentCall)
        ring("alice", "c3", "videocall")
        h("call_accepted", "conv" to Chat.dmConv("alice"), "media" to "videocall", "remote_cam" to true)
        // This time the call came in, so the role is "callee", and pendingCamCtl stays false
        // despite remote_cam.
        assertEquals("callee alice videocall", got)
        assertFalse(Chat.pendingCamCtl)
    }
}
