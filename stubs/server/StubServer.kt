/*
 * STAND-IN of the LiveTalk chat server, for running the app and its tests on this machine.
 * Not the real server: a small replacement written from the app's calls (Chat, CallService,
 * SearchActivity, ShareActivity), as ../shared/PROTOCOL.md lists them. It does the real work
 * in memory (accounts, contacts, presence, groups, messages, uploads, tasks, call signalling)
 * over OkHttp's MockWebServer (HTTP + WebSocket), bound to 127.0.0.1 only.
 * No speech engine runs here: transcribe/tts answer with a plain notice.
 *
 * Start: mvn -q -f app.xml exec:java -Dexec.classpathScope=test \
 *          -Dexec.mainClass=stubs.server.StubServerKt -Dexec.args="8080 stubs/server/settings.json"
 */
package stubs.server

import java.io.File
import java.net.InetAddress
import java.util.UUID
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8080
    val settings = JSONObject(File(args.getOrNull(1) ?: "stubs/server/settings.json").readText())
    val s = StubServer(settings).start(port)
    println("LiveTalk stand-in server on ${s.url}")
    Thread.currentThread().join()
}

/** settings: accounts {user: password}, room_domain, ice_servers [...], latest_android,
 *  media {transcribe, tts}. */
class StubServer(private val settings: JSONObject) {
    private val server = MockWebServer()
    private val lock = Any()
    private val accounts = settings.optJSONObject("accounts") ?: JSONObject()
    private val tokens = mutableMapOf<String, String>()                      // token -> user
    private val sockets = mutableMapOf<String, MutableList<WebSocket>>()
    private val emails = mutableMapOf<String, String>()
    private val contacts = mutableMapOf<String, MutableSet<String>>()
    private val requests = mutableSetOf<Pair<String, String>>()              // from -> to
    private val autoAnswer = mutableMapOf<String, MutableMap<String, String>>()
    private val groups = linkedMapOf<String, JSONObject>()                   // id -> {id,name,members}
    private val messages = mutableMapOf<String, MutableList<JSONObject>>()
    private val hidden = mutableMapOf<String, MutableSet<Long>>()            // user -> ids
    private val readBy = mutableMapOf<String, MutableSet<Long>>()            // user -> ids
    private val uploads = mutableMapOf<Long, Pair<JSONObject, ByteArray>>()
    private val tasks = mutableMapOf<String, MutableList<JSONObject>>()
    private val taskUnseen = mutableMapOf<String, MutableSet<String>>()      // user -> convs
    private val calls = mutableMapOf<String, JSONObject>()                   // conv -> call
    private var seq = 0L

    val url: String get() = server.url("/").toString().trimEnd('/')

    fun start(port: Int = 0): StubServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = synchronized(lock) { route(request) }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return this
    }

    fun shutdown() {
        synchronized(lock) { sockets.values.flatten().forEach { it.close(1001, null) } }
        server.shutdown()
    }

    /** A link that has gone silent: frames still arrive but nothing is done or answered. */
    @Volatile var stalled = false

    /** Close every socket of a user from the server side (as a server restart would). */
    fun drop(user: String) = synchronized(lock) { sockets[user]?.toList()?.forEach { it.close(1012, "restart") } }

    /** Open sockets of a user. */
    fun socketCount(user: String) = synchronized(lock) { sockets[user]?.size ?: 0 }

    // ================= HTTP =================

    private fun json(code: Int, o: JSONObject) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json").setBody(o.toString())

    private fun route(r: RecordedRequest): MockResponse {
        val u = r.requestUrl!!
        val path = u.encodedPath
        return when {
            path == "/api/login" -> {
                val b = JSONObject(r.body.readUtf8())
                val user = b.optString("username")
                if (!accounts.has(user) || accounts.optString(user) != b.optString("password"))
                    return json(401, JSONObject().put("error", "bad credentials"))
                val t = UUID.randomUUID().toString()
                tokens[t] = user
                json(200, JSONObject().put("token", t).put("user", user))
            }
            path == "/ws" -> {
                val user = tokens[u.queryParameter("token")]
                MockResponse().withWebSocketUpgrade(Socket(user))
            }
            path == "/api/upload" -> upload(r)
            path.startsWith("/api/attachment/") -> {
                val a = uploads[path.substringAfterLast('/').toLongOrNull()]
                if (tokens[u.queryParameter("token")] == null || a == null) MockResponse().setResponseCode(404)
                else MockResponse().setHeader("Content-Type", a.first.optString("mime")).setBody(Buffer().write(a.second))
            }
            path == "/api/call" -> {
                val b = JSONObject(r.body.readUtf8())
                val user = tokens[b.optString("token")] ?: return json(401, JSONObject().put("error", "Non autorizzato"))
                val conv = b.optString("conv")
                if (user !in members(conv)) json(403, JSONObject().put("error", "Conversazione sconosciuta"))
                else roomUrl(conv)?.let { json(200, JSONObject().put("url", it)) }
                    ?: json(503, JSONObject().put("error", "Videochiamate non configurate"))
            }
            path == "/api/turn" -> if (tokens[u.queryParameter("token")] == null) json(401, JSONObject())
                else json(200, JSONObject().put("iceServers", settings.optJSONArray("ice_servers") ?: JSONArray()))
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun roomUrl(conv: String): String? {
        val domain = settings.optString("room_domain")
        return if (domain.isEmpty()) null else "https://$domain/livetalk-" + conv.replace(':', '-')
    }

    private fun upload(r: RecordedRequest): MockResponse {
        val boundary = r.getHeader("Content-Type")!!.toMediaType().parameter("boundary")!!
        val fields = mutableMapOf<String, String>()
        var meta: JSONObject? = null
        var bytes = ByteArray(0)
        MultipartReader(r.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val cd = part.headers["Content-Disposition"] ?: ""
                val name = Regex("name=\"([^\"]*)\"").find(cd)?.groupValues?.get(1) ?: ""
                val file = Regex("filename=\"([^\"]*)\"").find(cd)?.groupValues?.get(1)
                if (file != null) {
                    bytes = part.body.readByteArray()
                    meta = JSONObject().put("name", file).put("size", bytes.size)
                        .put("mime", part.headers["Content-Type"] ?: "application/octet-stream")
                } else fields[name] = part.body.readUtf8()
            }
        }
        val user = tokens[fields["token"]] ?: return json(401, JSONObject().put("error", "Non autorizzato"))
        val m = meta ?: return json(400, JSONObject().put("error", "Nessun file"))
        if (user !in members(fields["conv"] ?: "")) return json(403, JSONObject().put("error", "Conversazione sconosciuta"))
        m.put("id", ++seq)
        fields["duration"]?.toIntOrNull()?.let { m.put("duration", it) }
        uploads[seq] = m to bytes
        return json(200, m)
    }

    // ================= WebSocket =================

    private inner class Socket(val user: String?) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(lock) {
            if (user == null) { webSocket.close(4001, "unauthorized"); return }
            val first = sockets[user].isNullOrEmpty()
            sockets.getOrPut(user) { mutableListOf() }.add(webSocket)
            webSocket.send(init(user).toString())
            if (first) presence(user, true)
        }
        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(lock) {
            if (stalled) return
            val m = JSONObject(text)
            try { command(user!!, webSocket, m) } catch (e: Exception) {
                webSocket.send(JSONObject().put("type", "notice").put("text", "Errore: ${e.message}").toString())
            }
            if (m.has("cid")) webSocket.send(JSONObject().put("type", "ack").put("cid", m.get("cid")).toString())
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone(webSocket)
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)
        private fun gone(ws: WebSocket) = synchronized(lock) {
            val l = sockets[user] ?: return
            if (l.remove(ws) && l.isEmpty()) presence(user!!, false)
        }
    }

    private fun sendTo(user: String, o: JSONObject) { sockets[user]?.forEach { it.send(o.toString()) } }
    private fun online(user: String) = !sockets[user].isNullOrEmpty()
    private fun ev(type: String) = JSONObject().put("type", type)

    private fun presence(user: String, on: Boolean) =
        contacts[user].orEmpty().forEach { sendTo(it, ev("presence").put("user", user).put("online", on)) }

    private fun members(conv: String): List<String> = when {
        conv.startsWith("dm:") -> conv.split(":").drop(1).takeIf { it.size == 2 && it[1] in contacts[it[0]].orEmpty() } ?: emptyList()
        else -> groups[conv]?.optJSONArray("members")?.let { a -> (0 until a.length()).map { a.getJSONObject(it).optString("username") } } ?: emptyList()
    }
    private fun convsOf(user: String) =
        contacts[user].orEmpty().map { "dm:" + listOf(user, it).sorted().joinToString(":") } +
            groups.keys.filter { user in members(it) }

    private fun contactsOf(user: String) = JSONObject()
        .put("users", JSONArray(contacts[user].orEmpty().sorted().map {
            JSONObject().put("username", it).put("online", online(it)).put("bot", false) }))
        .put("requests_in", JSONArray(requests.filter { it.second == user }.map { it.first }))
        .put("requests_out", JSONArray(requests.filter { it.first == user }.map { it.second }))
        .put("auto_answer", JSONObject(autoAnswer[user].orEmpty() as Map<*, *>))

    private fun groupsOf(user: String) = JSONArray(groups.values.filter { user in members(it.optString("id")) })

    private fun visible(user: String, conv: String) =
        messages[conv].orEmpty().filter { it.optLong("id") !in hidden[user].orEmpty() }

    private fun init(user: String): JSONObject {
        val last = JSONObject(); val unread = JSONObject()
        for (c in convsOf(user)) {
            val v = visible(user, c)
            v.lastOrNull()?.let { last.put(c, it) }
            val n = v.count { it.optString("sender") != user && it.optLong("id") !in readBy[user].orEmpty() }
            if (n > 0) unread.put(c, n)
        }
        val o = contactsOf(user).put("type", "init")
            .put("assistant", "")
            .put("media", settings.optJSONObject("media") ?: JSONObject())
            .put("jitsi", settings.optString("room_domain"))
            .put("call_audio", true)
            .put("email", emails[user] ?: "")
            .put("latest", JSONObject().put("android", settings.optInt("latest_android")))
            .put("groups", groupsOf(user)).put("last", last).put("unread", unread)
            .put("task_unseen", JSONArray(taskUnseen[user].orEmpty().toList()))
        return o
    }

    private fun command(me: String, ws: WebSocket, m: JSONObject) {
        val conv = m.optString("conv")
        val type = m.getString("type")
        val inConv = conv.isNotEmpty() && me in members(conv)
        fun toAll(o: JSONObject) = members(conv).forEach { sendTo(it, o) }
        fun others() = members(conv).filter { it != me }
        fun msg(id: Long) = messages[conv]?.firstOrNull { it.optLong("id") == id }
        when (type) {
            "ping" -> ws.send(ev("pong").toString())
            "msg" -> if (inConv) {
                val o = ev("msg").put("id", ++seq).put("conv", conv).put("sender", me)
                    .put("text", m.optString("text")).put("ts", System.currentTimeMillis())
                if (m.has("att_id")) uploads[m.getLong("att_id")]?.let { o.put("att", it.first) }
                if (m.has("reply_to")) o.put("reply_to", m.getLong("reply_to"))
                messages.getOrPut(conv) { mutableListOf() }.add(o)
                toAll(o)
                if (others().any { online(it) })
                    sendTo(me, ev("receipt").put("conv", conv).put("id", o.getLong("id")).put("status", "delivered"))
            }
            "read" -> if (inConv) {
                val ids = m.getJSONArray("ids")
                for (i in 0 until ids.length()) {
                    val mm = msg(ids.getLong(i)) ?: continue
                    if (mm.optString("sender") != me && readBy.getOrPut(me) { mutableSetOf() }.add(mm.getLong("id")))
                        sendTo(mm.getString("sender"), ev("receipt").put("conv", conv).put("id", mm.getLong("id")).put("status", "read"))
                }
                sendTo(me, ev("read_sync").put("conv", conv))
            }
            "typing" -> if (inConv) others().forEach {
                sendTo(it, ev("typing").put("conv", conv).put("user", me).put("text", m.optString("text")))
            }
            "history" -> if (inConv)
                ws.send(ev("history").put("conv", conv).put("messages", JSONArray(visible(me, conv).takeLast(100))).toString())
            "history_around" -> if (inConv) {
                val v = visible(me, conv)
                val i = v.indexOfFirst { it.optLong("id") == m.optLong("id") }.coerceAtLeast(0)
                val to = minOf(v.size, i + 20)
                ws.send(ev("history").put("conv", conv).put("messages", JSONArray(v.subList(maxOf(0, i - 20), to)))
                    .put("around", JSONObject().put("id", m.optLong("id")).put("at_latest", to == v.size)).toString())
            }
            "search" -> if (inConv) {
                val q = m.optString("q")
                val found = visible(me, conv).filter { it.optString("text").contains(q, ignoreCase = true) }.takeLast(100)
                ws.send(ev("search_results").put("conv", conv).put("q", q).put("messages", JSONArray(found)).toString())
            }
            "edit" -> msg(m.optLong("id"))?.takeIf { inConv && it.optString("sender") == me }?.let {
                it.put("text", m.optString("text")).put("edited", System.currentTimeMillis())
                toAll(ev("edit").put("conv", conv).put("id", it.getLong("id")).put("text", it.getString("text")).put("edited", it.getLong("edited")))
            }
            "delete" -> msg(m.optLong("id"))?.takeIf { inConv && it.optString("sender") == me }?.let {
                messages[conv]!!.remove(it)
                toAll(ev("delete").put("conv", conv).put("id", it.getLong("id")))
            }
            "hide" -> if (inConv && msg(m.optLong("id")) != null) {
                hidden.getOrPut(me) { mutableSetOf() }.add(m.optLong("id"))
                ws.send(ev("hidden").put("conv", conv).put("id", m.optLong("id")).toString())
            }
            "contact_add", "contact_accept", "contact_reject", "contact_cancel", "contact_remove" -> contact(me, type, m.optString("username"))
            "auto_answer_set" -> {
                val mode = m.optString("mode")
                val map = autoAnswer.getOrPut(me) { mutableMapOf() }
                if (mode in listOf("audio", "video", "both")) map[m.optString("username")] = mode else map.remove(m.optString("username"))
                sendTo(me, contactsOf(me).put("type", "contacts"))
            }
            "set_email" -> { emails[me] = m.optString("email"); sendTo(me, ev("email").put("email", emails[me])) }
            "group_create", "group_add", "group_remove", "group_rename", "group_leave", "group_delete" -> group(me, type, m)
            "task_list" -> if (inConv) ws.send(ev("tasks").put("conv", conv).put("tasks", JSONArray(tasks[conv].orEmpty())).toString())
            "task_add", "task_update", "task_done", "task_del" -> if (inConv) task(me, conv, type, m)
            "tasks_seen" -> taskUnseen[me]?.remove(conv)
            "call_invite", "call_accept", "call_reject", "call_cancel" -> call(me, conv, type, m)
            "rtc_offer", "rtc_answer", "rtc_ice", "rtc_bye", "rtc_reneg", "rtc_cam", "intercom_end" ->
                if (inConv && conv.startsWith("dm:")) others().forEach { sendTo(it, JSONObject(m.toString()).put("from", me)) }
            "transcribe", "tts" -> msg(m.optLong("id"))?.takeIf { inConv }?.let {
                ws.send(ev("notice").put("text", "Nessun motore vocale su questo server (messaggio ${it.getLong("id")})").toString())
            }
        }
    }

    private fun contact(me: String, type: String, other: String) {
        if (other == me || !accounts.has(other)) {
            sendTo(me, ev("notice").put("text", "Utente sconosciuto: $other")); return
        }
        when (type) {
            "contact_add" -> if (other !in contacts[me].orEmpty()) {
                // Richiesta incrociata: vale come accettazione.
                if (requests.remove(other to me)) link(me, other) else requests.add(me to other)
            }
            "contact_accept" -> if (requests.remove(other to me)) link(me, other)
            "contact_reject" -> requests.remove(other to me)
            "contact_cancel" -> requests.remove(me to other)
            "contact_remove" -> { contacts[me]?.remove(other); contacts[other]?.remove(me) }
        }
        for (u in listOf(me, other)) sendTo(u, contactsOf(u).put("type", "contacts"))
    }
    private fun link(a: String, b: String) {
        contacts.getOrPut(a) { mutableSetOf() }.add(b); contacts.getOrPut(b) { mutableSetOf() }.add(a)
    }

    private fun group(me: String, type: String, m: JSONObject) {
        val g = groups[m.optString("id")]
        val before = g?.let { members(it.getString("id")) } ?: emptyList()
        if (type != "group_create" && (g == null || me !in before)) return
        fun setMembers(l: List<String>) = g!!.put("members", JSONArray(l.distinct().map { JSONObject().put("username", it) }))
        val target = m.optString("username")
        when (type) {
            "group_create" -> {
                val id = "g:${++seq}"
                val l = mutableListOf(me)
                m.optJSONArray("members")?.let { a -> for (i in 0 until a.length()) a.getString(i).takeIf { accounts.has(it) }?.let(l::add) }
                groups[id] = JSONObject().put("id", id).put("name", m.optString("name"))
                    .put("members", JSONArray(l.distinct().map { JSONObject().put("username", it) }))
            }
            "group_add" -> if (accounts.has(target)) setMembers(before + target)
            "group_remove" -> setMembers(before - target)
            "group_rename" -> g!!.put("name", m.optString("name"))
            "group_leave" -> setMembers(before - me)
            "group_delete" -> groups.remove(g!!.getString("id"))
        }
        val after = groups[m.optString("id")]?.let { members(it.getString("id")) } ?: emptyList()
        val created = if (type == "group_create") members(groups.keys.last()) else emptyList()
        for (u in (before + after + created + me).distinct()) sendTo(u, ev("groups").put("groups", groupsOf(u)))
    }

    private fun task(me: String, conv: String, type: String, m: JSONObject) {
        val list = tasks.getOrPut(conv) { mutableListOf() }
        val t = list.firstOrNull { it.optLong("id") == m.optLong("id") }
        val act: String
        when (type) {
            "task_add" -> {
                val n = JSONObject().put("id", ++seq).put("by", me).put("done", false)
                list.add(n); fill(n, m); act = "add"
                return taskEvent(me, conv, ev("task").put("conv", conv).put("task", n).put("act", act).put("by", me))
            }
            "task_update" -> { fill(t ?: return, m); act = "update" }
            "task_done" -> { t ?: return; t.put("done", m.optBoolean("done")); act = if (m.optBoolean("done")) "done" else "reopen" }
            else -> {
                list.remove(t ?: return)
                return taskEvent(me, conv, ev("task_del").put("conv", conv).put("id", t.getLong("id"))
                    .put("title", t.optString("title")).put("by", me))
            }
        }
        taskEvent(me, conv, ev("task").put("conv", conv).put("task", t).put("act", act).put("by", me))
    }
    private fun fill(t: JSONObject, m: JSONObject) {
        t.put("title", m.optString("title")).put("descr", m.optString("descr")).put("recur", m.optString("recur"))
        if (m.has("due")) t.put("due", m.getLong("due")) else t.remove("due")
    }
    private fun taskEvent(me: String, conv: String, o: JSONObject) {
        for (u in members(conv)) {
            if (u != me) taskUnseen.getOrPut(u) { mutableSetOf() }.add(conv)
            sendTo(u, o)
        }
    }

    private fun call(me: String, conv: String, type: String, m: JSONObject) {
        if (me !in members(conv)) return
        val peer = members(conv).firstOrNull { it != me } ?: return
        when (type) {
            "call_invite" -> {
                if (!online(peer)) { sendTo(me, ev("call_unavailable").put("conv", conv).put("reason", "offline")); return }
                val media = m.optString("media", "video")
                val c = JSONObject().put("call_id", "c${++seq}").put("caller", me).put("media", media)
                    .put("url", if (media == "video") roomUrl(conv) ?: "" else "")
                calls[conv] = c
                sendTo(peer, ev("call_ring").put("conv", conv).put("call_id", c["call_id"]).put("from", me)
                    .put("media", media).put("url", c["url"]))
                sendTo(me, ev("call_ringing").put("conv", conv).put("call_id", c["call_id"]).put("url", c["url"]))
            }
            "call_accept" -> {
                val c = calls.remove(conv) ?: return
                val caller = c.getString("caller")
                val media = c.getString("media")
                // Il chiamante pilota la camera del chiamato se questi gli concede la risposta
                // automatica alle videochiamate.
                val mode = autoAnswer[me]?.get(caller)
                val cam = media == "videocall" && (mode == "video" || mode == "both")
                for (u in listOf(caller, me)) sendTo(u, ev("call_accepted").put("conv", conv).put("call_id", c["call_id"])
                    .put("url", c["url"]).put("media", media).put("remote_cam", cam && u == caller))
            }
            "call_reject" -> calls.remove(conv)?.let { sendTo(it.getString("caller"), ev("call_rejected").put("conv", conv)) }
            "call_cancel" -> calls.remove(conv)?.let {
                sendTo(peer, ev("call_canceled").put("conv", conv).put("reason", m.optString("reason")))
            }
        }
    }
}
