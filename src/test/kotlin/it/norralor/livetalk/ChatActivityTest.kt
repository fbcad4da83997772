/*
 * Drives ChatActivity under Robolectric, with the app logged in as alice and bob as a Peer that
 * sends frames and awaits the ones he receives. Each test first builds state on the server through
 * bob with setUpPair and bobSays. It then calls open(), so the activity starts with that state
 * already present, acts on the views, and checks both the screen and bob's frames. Helpers read
 * the message list through rows() and find bubbles by exact body text. setUpPair must run before
 * open(), because open() passes conv in the intent.
 */
package it.norralor.livetalk

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChatActivityTest : ServerTest() {
    /**
     * Kept so a test can pause, stop and resume the same activity instance, as
     * searchJumpsToContextAndBack does around the search screen.
     */
    private lateinit var ctl: org.robolectric.android.controller.ActivityController<ChatActivity>
    /**
     * A getter rather than a stored value, so it always reads the activity held by the current
     * ctl.
     */
    private val chat get() = ctl.get()
    private lateinit var bob: Peer
    /**
     * Conversation id returned by befriend. It is lateinit, so open() and bobSays throw if
     * setUpPair has not run first.
     */
    private lateinit var conv: String

    private fun open() {
        appLogin("alice")
        // setup() runs the activity through create, start and resume, so the views exist when
        // open() returns. The conv extra chooses which conversation is shown.
        ctl = Robolectric.buildActivity(ChatActivity::class.java, Intent().putExtra("conv", conv)).setup()
    }
    /**
     * alice takes part in befriend as a Peer; the app itself logs in as alice only later, in
     * open().
     */
    private fun setUpPair() { bob = peer("bob"); conv = befriend(peer("alice"), bob) }
    private fun bobSays(text: String) =
        bob.send(JSONObject().put("type", "msg").put("conv", conv).put("text", text))
    private fun list() = rows(chat.findViewById<RecyclerView>(R.id.messages))
    /**
     * Rows with no body view, or one that is not VISIBLE, are skipped, so the list holds only the
     * message texts actually shown.
     */
    private fun bodies() = list().mapNotNull { it.findViewById<TextView>(R.id.body)?.takeIf { b -> b.visibility == View.VISIBLE }?.text?.toString() }
    /**
     * first{} throws NoSuchElementException when no row has exactly that text, so a missing bubble
     * fails the test at once.
     */
    private fun bubble(text: String) = list().first { it.findViewById<TextView>(R.id.body)?.text?.toString() == text }
    /**
     * Only sets the text; liveTypingBothWays relies on this alone to make the app send a typing
     * frame.
     */
    private fun type(text: String) = chat.findViewById<EditText>(R.id.input).setText(text)
    private fun send() = chat.findViewById<View>(R.id.send_btn).performClick()

    @Test fun readAndSendMessages() {
        setUpPair()
        // Waiting for the msg frame to come back to bob keeps open() from racing the message.
        bobSays("ciao alice"); bob.await("msg")
        open()
        waitFor { bodies() == listOf("ciao alice") }
        assertEquals("bob", chat.findViewById<TextView>(R.id.chat_title).text.toString())
        assertEquals("online", chat.findViewById<TextView>(R.id.chat_sub).text.toString())
        // Opening the chat is expected to send bob a read receipt and to leave Chat.unread empty.
        bob.await("receipt") { it.getString("status") == "read" }
        assertTrue(Chat.unread.isEmpty())
        send()                                   // niente testo, niente allegato: non parte nulla
        type("ciao bob"); send()
        // Filtering on sender skips any msg frame that is not alice's.
        val m = bob.await("msg") { it.getString("sender") == "alice" }
        assertEquals("ciao bob", m.getString("text"))
        assertEquals("", chat.findViewById<EditText>(R.id.input).text.toString())
        // Before bob reads the message the status is "✓✓"; after his read frame for that id it
        // becomes "✓✓ letto".
        waitFor { bubble("ciao bob").text(R.id.status) == "✓✓" }
        // The id comes from the frame bob received, so the read frame targets alice's message
        // exactly.
        bob.send(JSONObject().put("type", "read").put("conv", conv).put("ids", org.json.JSONArray().put(m.getLong("id"))))
        waitFor { bubble("ciao bob").text(R.id.status) == "✓✓ letto" }
        bobSays("tutto bene?")
        waitFor { bodies().last() == "tutto bene?" }
        // A message that arrives while the chat is open must not create an unread entry for conv.
        assertNull(Chat.unread[conv])
    }

    @Test fun liveTypingBothWays() {
        setUpPair(); open()
        type("sto scrivendo")
        assertEquals("sto scrivendo", bob.await("typing").getString("text"))
        bob.send(JSONObject().put("type", "typing").put("conv", conv).put("text", "anche io"))
        // A draft row is told apart by its body text and by having no time view, which real
        // message bubbles have.
        waitFor { list().any { it.findViewById<TextView>(R.id.body)?.text == "anche io" && it.findViewById<View>(R.id.time) == null } }
        assertEquals("bob", list().last().text(R.id.sender))
        bobSays("anche io!")
        // Once bob sends the real message, the draft row is gone and only the message body
        // remains.
        waitFor { bodies() == listOf("anche io!") }
        // Sending the text still in the input clears the input, and that must reach bob as a
        // typing frame with empty text.
        send()
        assertEquals("", bob.await("typing") { it.getString("text").isEmpty() }.getString("text"))
    }

    @Test fun replyEditDeleteHide() {
        setUpPair()
        bobSays("domanda"); bob.await("msg")
        open()
        waitFor { bodies() == listOf("domanda") }
        // La barra sopra l'input, non la citazione dentro una bolla.
        val g = chat.findViewById<View>(R.id.messages).parent as ViewGroup
        // Searching only the direct children of the list's parent keeps the match away from any
        // reply_quote view inside a bubble.
        val bar = (0 until g.childCount).map(g::getChildAt).first { it.id == R.id.reply_quote }
        bubble("domanda").performLongClick(); dialog().pick("Rispondi")
        assertEquals(View.VISIBLE, bar.visibility)
        assertEquals("bob" to "domanda", bar.text(R.id.reply_name) to bar.text(R.id.reply_text))
        // Tapping the bar cancels the reply, so the menu is used a second time before typing.
        bar.performClick()
        assertEquals(View.GONE, bar.visibility)
        bubble("domanda").performLongClick(); dialog().pick("Rispondi")
        type("risposta"); send()
        val r = bob.await("msg") { it.getString("sender") == "alice" }
        // reply_to in alice's message must equal the id of bob's original message, taken from the
        // frames bob has recorded.
        assertEquals(bob.all.first { it.optString("text") == "domanda" }.getLong("id"), r.getLong("reply_to"))
        waitFor { "risposta" in bodies() }
        assertEquals("domanda", bubble("risposta").text(R.id.reply_text))
        assertEquals(View.GONE, bar.visibility)

        bubble("risposta").performLongClick(); dialog().pick("Modifica")
        dialog().input().setText("risposta giusta"); dialog().ok()
        assertEquals("risposta giusta", bob.await("edit").getString("text"))
        waitFor { "risposta giusta" in bodies() }
        // An edit replaces the body and adds "(modificato)" to the end of the time text.
        assertTrue(bubble("risposta giusta").text(R.id.time).endsWith("(modificato)"))

        bubble("risposta giusta").performLongClick(); dialog().pick("Elimina")
        // Only bob's delete frame is checked here; the bodies() check after the hide covers the
        // deleted bubble leaving the screen.
        bob.await("delete")
        bubble("domanda").performLongClick(); dialog().pick("Nascondi")
        // Both bubbles are now off screen: "risposta giusta" was deleted and "domanda" was hidden.
        waitFor { bodies().isEmpty() }
        // Nascosto solo per chi lo nasconde.
        bob.send(JSONObject().put("type", "history").put("conv", conv))
        // bob's history still holds one message, the one alice hid, since the deleted reply is
        // gone for everyone.
        assertEquals(1, bob.await("history").getJSONArray("messages").length())
    }

    /**
     * Asks for read-aloud from the bubble menu and expects the toast text to come from the
     * server's reply.
     */
    @Test fun readAloudShowsServerNotice() {
        setUpPair()
        bobSays("leggimi"); bob.await("msg")
        open()
        waitFor { bodies() == listOf("leggimi") }
        bubble("leggimi").performLongClick(); dialog().pick("Leggi ad alta voce")
        waitFor { ShadowToast.getTextOfLatestToast()?.contains("Nessun motore vocale") == true }
    }

    @Test fun searchJumpsToContextAndBack() {
        setUpPair()
        // Two messages match "ciao" in different case, and the 25 fillers make the conversation
        // long enough that the first match is far from the newest messages.
        bobSays("Ciao a tutti"); bobSays("altro"); bobSays("ciao di nuovo")
        repeat(25) { bobSays("riempitivo $it") }
        // Waiting for the last filler means all 28 messages are on the server before open().
        bob.await("msg") { it.getString("text") == "riempitivo 24" }
        open()
        waitFor { bodies().size == 28 }
        chat.findViewById<View>(R.id.search_btn).performClick()
        // Search is started for a result, so the test takes the request and drives SearchActivity
        // itself.
        val req = shadowOf(chat).nextStartedActivityForResult
        assertEquals(SearchActivity::class.java.name, req.intent.component!!.className)
        // Pausing and stopping the chat mimics it going to the background while search is in
        // front.
        ctl.pause().stop()
        val searchCtl = Robolectric.buildActivity(SearchActivity::class.java, req.intent).setup()
        val search = searchCtl.get()
        search.findViewById<EditText>(R.id.search_input).setText("ciao")
        later(300)
        // A count of 2 means the search matched both "Ciao a tutti" and "ciao di nuovo" regardless
        // of case.
        waitFor { search.findViewById<TextView>(R.id.search_count).text.toString() == "2" }
        // Picking the first result must finish search with RESULT_OK. The chat then shows "Ciao a
        // tutti" at the top, so that is the match chosen.
        rows(search.findViewById(R.id.search_list)).first().performClick()
        val res = shadowOf(search)
        assertEquals(Activity.RESULT_OK, res.resultCode)
        searchCtl.pause().stop().destroy()
        // The result is delivered by hand before resuming, which is the order the chat would see
        // it in when returning from search.
        shadowOf(chat).receiveResult(req.intent, res.resultCode, res.resultIntent)
        ctl.start().resume()
        waitFor { chat.findViewById<View>(R.id.context_latest).visibility == View.VISIBLE }
        assertEquals("Ciao a tutti", bodies().first())
        chat.findViewById<View>(R.id.context_latest).performClick()
        waitFor { chat.findViewById<View>(R.id.context_latest).visibility == View.GONE }
        // After leaving context mode the list again ends with the newest message.
        assertEquals("riempitivo 24", bodies().last())
    }
}
