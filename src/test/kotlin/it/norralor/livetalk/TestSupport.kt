package it.norralor.livetalk

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.StubServer

/** Base dei test: server sostitutivo su 127.0.0.1 (porta libera) e Chat azzerato. */
abstract class ServerTest {
    lateinit var server: StubServer
    val peers = mutableListOf<Peer>()

    @Before fun startServer() {
        server = StubServer(JSONObject(File("stubs/server/settings.json").readText())).start()
        resetChat()
    }

    @After fun stopServer() {
        if (Chat.loggedIn()) Chat.logout()
        peers.forEach { it.close() }
        server.shutdown()
    }

    /** Un secondo utente che parla col server come farebbe l'app. */
    fun peer(user: String) = Peer(server.url, user).also { peers.add(it) }

    /** a e b diventano contatti; ritorna la conv DM. */
    fun befriend(a: Peer, b: Peer): String {
        a.send(JSONObject().put("type", "contact_add").put("username", b.user))
        a.await("contacts") { it.getJSONArray("requests_out").toString().contains("\"${b.user}\"") }
        b.send(JSONObject().put("type", "contact_accept").put("username", a.user))
        b.await("contacts") { it.getJSONArray("users").length() > 0 }
        return "dm:" + listOf(a.user, b.user).sorted().joinToString(":")
    }

    /** L'app accede come [user] (via Chat.login, come fa LoginActivity) e si connette. */
    fun appLogin(user: String) {
        var done = false
        Chat.login(server.url, user, "${user}1") { done = it == null }
        waitFor { done }
        Chat.connect()
        waitFor { Chat.connected && Chat.me == user }
        idle(300)
    }
}

fun resetChat() {
    // Chat è un singleton di processo: ogni test riparte da un init pulito.
    Chat::class.java.getDeclaredField("ctx").apply { isAccessible = true }.set(null, null)
    Chat.listener = null; Chat.callListener = null; Chat.rtcListener = null
    Chat.wantConnection = false; Chat.dropped(null)
    Chat.visibleConv = null; Chat.visibleTasksConv = null
    Chat.groups.clear(); Chat.taskUnseen.clear(); Chat.autoAnswer.clear(); Chat.users.clear()
    Chat.lastMsgs.clear(); Chat.drafts.clear(); Chat.unread.clear()
    Chat.init(RuntimeEnvironment.getApplication())
    Chat.clearCall()
}

/** Fa girare il looper principale finché [cond] è vero (il lavoro di rete è su altri thread). */
fun waitFor(timeoutMs: Long = 5000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (runCatching(cond).getOrDefault(false)) return   // una riga non ancora arrivata vale "non ancora"
        if (System.currentTimeMillis() > end) fail("condizione non raggiunta in $timeoutMs ms")
        Thread.sleep(20)
    }
}

/** Fa passare [ms] sull'orologio del looper (postDelayed: debounce, timeout). */
fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms))

fun idle(ms: Long) {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
}

class Peer(base: String, val user: String) {
    private val http = OkHttpClient()
    val token: String
    val got = LinkedBlockingQueue<JSONObject>()
    val all = java.util.concurrent.CopyOnWriteArrayList<JSONObject>()   // tutto ciò che è arrivato
    private val ws: WebSocket

    init {
        val body = JSONObject().put("username", user).put("password", "${user}1").toString()
            .toRequestBody("application/json".toMediaType())
        token = JSONObject(http.newCall(Request.Builder().url("$base/api/login").post(body).build())
            .execute().body!!.string()).getString("token")
        ws = http.newWebSocket(Request.Builder().url(base.replaceFirst("http", "ws") + "/ws?token=$token").build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) { JSONObject(text).let { got.add(it); all.add(it) } }
                override fun onOpen(webSocket: WebSocket, response: Response) {}
            })
        await("init")
    }

    fun send(o: JSONObject) = ws.send(o.toString())

    /** Il prossimo evento di quel tipo (che soddisfa [pred]); gli altri vengono scartati. */
    fun await(type: String, pred: (JSONObject) -> Boolean = { true }): JSONObject {
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            val m = got.poll(20, TimeUnit.MILLISECONDS) ?: continue
            if (m.getString("type") == type && pred(m)) return m
        }
        fail("$user: nessun evento $type"); throw IllegalStateException()
    }

    fun close() { ws.close(1000, null) }
}

// --- Interfaccia: dialoghi e liste come li usa una persona ---
fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

fun AlertDialog.pick(label: String) {
    val lv = listView
    val i = (0 until lv.adapter.count).first { lv.adapter.getItem(it).toString() == label }
    lv.performItemClick(lv.getChildAt(i), i, i.toLong())
}
fun AlertDialog.ok() { getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle(50) }
fun AlertDialog.input(): EditText = views(window!!.decorView).filterIsInstance<EditText>().first()

fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

/** Le righe visibili di una lista (forza un layout come farebbe lo schermo). */
fun rows(rv: RecyclerView): List<View> {
    rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
    rv.layout(0, 0, 1080, 20000)
    return (0 until rv.childCount).map { rv.getChildAt(it) }
}
fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()
