/*
 * Drives MainActivity, the conversation list, under Robolectric, with other users as Peers acting
 * on the server from ServerTest. open() logs the app in and waits for Chat.connected, so each test
 * that calls it starts connected. List rows are found by the text of their name view. The tests
 * cover logout, a revoked token, row contents, contacts, groups, auto-answer, email and font size.
 * Each one checks the screen, Chat's state, or the frames that the peers receive.
 */
package it.norralor.livetalk

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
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
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : ServerTest() {
    private lateinit var ctl: ActivityController<MainActivity>
    private val main get() = ctl.get()

    private fun open(user: String = "alice"): MainActivity {
        appLogin(user)
        ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { Chat.connected }
        return main
    }
    private fun list() = rows(main.findViewById<RecyclerView>(R.id.conv_list))
    private fun names() = list().map { it.text(R.id.name) }
    /**
     * first{} throws when no row has that name, which fails the test at once.
     */
    private fun row(name: String) = list().first { it.text(R.id.name) == name }

    @Test fun logoutReturnsToLogin() {
        open()
        // Opening the main screen must have started ChatService.
        assertEquals(ChatService::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedService.component!!.className)
        main.findViewById<View>(R.id.logout_btn).performClick()
        assertFalse(Chat.loggedIn())
        // Logout wipes every entry in the livetalk preferences, not only the token.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("livetalk", Context.MODE_PRIVATE).all.isEmpty())
        assertEquals(ChatService::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStoppedService.component!!.className)
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)
    }

    @Test fun revokedTokenLogsOut() {
        // A stored token that the server is expected to reject: MainActivity must log out and
        // return to the login screen.
        RuntimeEnvironment.getApplication().getSharedPreferences("livetalk", Context.MODE_PRIVATE).edit()
            .putString("server", server.url).putString("token", "scaduto").putString("", "alice").commit()
        resetChat()
        ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { main.isFinishing }
        assertFalse(Chat.loggedIn())
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test fun conversationListShowsStateAndOpensChat() {
        // Builds state through the peers before alice logs in: a group with one message, a task
        // and a newer message in the chat with bob, and carol going offline.
        val alice = peer("alice"); val bob = peer("bob"); val carol = peer("carol")
        val dmBob = befriend(alice, bob); befriend(alice, carol)
        bob.send(JSONObject().put("type", "group_create").put("name", "Squadra").put("members", JSONArray().put("alice")))
        val gid = bob.await("groups").getJSONArray("groups").getJSONObject(0).getString("id")
        bob.send(JSONObject().put("type", "msg").put("conv", gid).put("text", "primo"))
        bob.await("msg")
        bob.send(JSONObject().put("type", "task_add").put("conv", dmBob).put("title", "Spesa"))
        bob.send(JSONObject().put("type", "msg").put("conv", dmBob).put("text", "ultimo"))
        bob.await("msg") { it.getString("text") == "ultimo" }
        carol.close()
        open()
        // The expected order puts bob first, since his message is the newest, then the group, then
        // carol, who has no messages.
        waitFor { names() == listOf("bob", "Squadra", "carol") }
        main.findViewById<TextView>(R.id.me_name).let { assertEquals("alice", it.text.toString()) }
        assertEquals("Connesso", main.findViewById<TextView>(R.id.conn_status).text.toString())
        val b = row("bob")
        assertEquals("ultimo", b.text(R.id.preview))
        // The badge is 1 because only "ultimo" is in the direct chat; "primo" went to the group.
        assertEquals("1", b.text(R.id.badge))
        assertEquals(View.VISIBLE, b.findViewById<View>(R.id.online_dot).visibility)
        // The task badge comes from bob's task_add in the direct chat.
        assertEquals(View.VISIBLE, b.findViewById<View>(R.id.task_badge).visibility)
        waitFor { row("carol").findViewById<View>(R.id.online_dot).visibility == View.GONE }
        // Una bozza dal vivo prende il posto dell'anteprima.
        bob.send(JSONObject().put("type", "typing").put("conv", dmBob).put("text", "sto scriv"))
        waitFor { row("bob").text(R.id.preview) == "✍️ sto scriv" }
        row("bob").performClick()
        val next = shadowOf(main).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, next.component!!.className)
        assertEquals(dmBob, next.getStringExtra("conv"))
    }

    @Test fun contactsAddAcceptCancelRemove() {
        val bob = peer("bob"); val carol = peer("carol")
        open()
        main.findViewById<EditText>(R.id.add_contact_input).setText("Bob ")
        main.findViewById<View>(R.id.add_contact_btn).performClick()
        // bob's contacts frame must list exactly "alice" as an incoming request, while the input
        // held "Bob " padded and mixed-case.
        bob.await("contacts") { it.getJSONArray("requests_in").toString() == "[\"alice\"]" }
        val box = main.findViewById<LinearLayout>(R.id.requests_container)
        waitFor { views(box).any { it is TextView && it.text == "Richiesta inviata a bob" } }
        // Cancelling withdraws the request, which bob sees as an empty requests_in.
        views(box).first { it is Button && it.text == "Annulla" }.performClick()
        bob.await("contacts") { it.getJSONArray("requests_in").length() == 0 }
        carol.send(JSONObject().put("type", "contact_add").put("username", "alice"))
        waitFor { views(box).any { it is TextView && it.text == "carol vuole aggiungerti" } }
        views(box).first { it is Button && it.text == "Accetta" }.performClick()
        waitFor { names() == listOf("carol") }
        // Once carol is accepted there are no requests left, so the container is hidden.
        assertEquals(View.GONE, box.visibility)
        row("carol").performLongClick()
        dialog().pick("Rimuovi contatto")
        waitFor { names().isEmpty() }
        // Un input vuoto non manda nulla.
        main.findViewById<View>(R.id.add_contact_btn).performClick()
        idle(200)
        assertTrue(Chat.reqOut.isEmpty())
    }

    @Test fun groupsCreateRenameMembersLeave() {
        val alice = peer("alice"); val bob = peer("bob"); val carol = peer("carol")
        befriend(alice, bob); befriend(alice, carol)
        open()
        // The create flow is a name dialog followed by a member picker; only bob is picked here.
        main.findViewById<View>(R.id.new_group_btn).performClick()
        dialog().input().setText("Gita")
        dialog().ok()
        dialog().pick("bob")
        dialog().ok()
        val g = bob.await("groups") { it.getJSONArray("groups").length() == 1 }.getJSONArray("groups").getJSONObject(0)
        assertEquals("Gita", g.getString("name"))
        waitFor { "Gita" in names() }
        row("Gita").performLongClick(); dialog().pick("Rinomina")
        dialog().input().setText("Gita al lago"); dialog().ok()
        waitFor { "Gita al lago" in names() }
        row("Gita al lago").performLongClick(); dialog().pick("Aggiungi membro")
        dialog().pick("carol"); dialog().ok()
        // The member list includes alice even though she was never picked, and carol now follows
        // bob.
        waitFor { Chat.groupMembers(g.getString("id")) == listOf("alice", "bob", "carol") }
        row("Gita al lago").performLongClick(); dialog().pick("Rimuovi membro")
        dialog().pick("bob"); dialog().ok()
        // Once removed, bob receives a groups frame with no groups.
        bob.await("groups") { it.getJSONArray("groups").length() == 0 }
        row("Gita al lago").performLongClick(); dialog().pick("Esci dal gruppo")
        waitFor { "Gita al lago" !in names() }
        // After alice leaves, carol's group has a single member left.
        carol.await("groups") { it.getJSONArray("groups").getJSONObject(0).getJSONArray("members").length() == 1 }
    }

    @Test fun autoAnswerPerContact() {
        befriend(peer("alice"), peer("bob"))
        open()
        waitFor { names() == listOf("bob") }
        row("bob").performLongClick(); dialog().pick("Risposta automatica…")
        // Choosing "Solo video" stores "video" for bob, which is a mode that lets him control the
        // camera.
        dialog().pick("Solo video")
        waitFor { Chat.autoAnswer["bob"] == "video" }
        assertTrue(Chat.mayControlMyCamera("bob"))
        row("bob").performLongClick(); dialog().pick("Risposta automatica…")
        dialog().pick("Disattivata")
        // "Disattivata" removes bob from the map entirely rather than storing a mode.
        waitFor { Chat.autoAnswer.isEmpty() }
    }

    @Test fun emailIsSavedAndShown() {
        open()
        main.findViewById<View>(R.id.me_name).performClick()
        // The spaces around the address must be trimmed before it is saved.
        dialog().input().setText(" alice@example.org ")
        dialog().ok()
        waitFor { Chat.myEmail == "alice@example.org" }
        assertEquals("alice · alice@example.org", main.findViewById<TextView>(R.id.me_name).text.toString())
    }

    @Test fun fontSizeRecreatesLarger() {
        open()
        val before = main.resources.configuration.fontScale
        main.findViewById<View>(R.id.font_btn).performClick()
        dialog().pick("Grande")
        idle(100)
        assertEquals("l", FontScale.current(main))
        // The choice is stored as "l", and the font scale grows by a factor of 1.18; for example,
        // 1.0 becomes 1.18.
        assertEquals(before * 1.18f, main.resources.configuration.fontScale, 0.001f)
    }
}
