/*
 * Holds the process-wide client state: one WebSocket to the server, the contact, group, message
 * and call state built from its frames, HTTP login, uploads and image loading, and all
 * notifications. init must run first, because the other members use its application context and
 * the saved server and token. connect opens the socket. Each text frame is posted to the main
 * thread and dispatched by handle, which updates the shared collections and forwards events to the
 * UI, call or RTC listener. Reliable commands stay in an outbox until acked. Reconnects use capped
 * backoff, or restart at once on watchdog, network change or handshake timeout.
 */
package it.norralor.livetalk

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.OpenableColumns
import android.util.LruCache
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.app.NotificationCompat
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.BufferedSink
import okio.source
import org.json.JSONArray
import org.json.JSONObject

// Dimensione massima di un upload (50 MB).
const val MAX_UPLOAD = 50L * 1024 * 1024

/**
 * Connessione WebSocket + stato globale + notifiche (app nativa LiveTalk).
 * Oggetto singleton: vive quanto il processo, le Activity vi si collegano.
 */
object Chat {
    /**
     * Server base used by init when none has been saved, and the initial value of serverUrl.
     */
    val DEFAULT_SERVER = "https://chat.example"

    /**
     * Application context set once by init. Touching any member that uses it before init throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var ctx: Context
    /**
     * Socket callbacks and HTTP result callbacks are posted through this handler. As a result,
     * handle and the callers' callbacks run on the main thread.
     */
    internal val main = Handler(Looper.getMainLooper())

    // --- Stato persistito ---
    var token = "";        private set
    /**
     * Own username, saved at login. It is used to skip own messages, typing and contacts, and to
     * build and read dm conv ids.
     */
    var me = "";           private set

    // --- Stato vivo ---
    var connected = false;  private set
    /**
     * These values are rewritten by every init frame, with missing keys giving an empty string or
     * false. The two media flags are the exception: they keep their old values when the frame has
     * no media object.
     */
    var assistant = "";     private set
    var mediaTranscribe = false;  private set
    var mediaTts = false;         private set
    var jitsi = "";         private set
    var callAudio = false;  private set
    /**
     * Ordered contact list of (username, online) pairs. applyContacts rebuilds it, and presence
     * frames patch it in place. Own name is never added.
     */
    val users = mutableListOf<Pair<String, Boolean>>()   // username->online
    val bots = mutableSetOf<String>()              // username dei bot
    /**
     * Raw group objects from the server, replaced wholesale by setGroups. Lookups scan them by
     * their id field.
     */
    val groups = mutableListOf<JSONObject>()
    val reqIn = mutableListOf<String>()           // username che mi hanno aggiunto
    val reqOut = mutableListOf<String>()          // username a cui ho inviato richiesta
    /**
     * Latest message frame per conv. Edit frames patch it in place, and delete or hidden frames
     * drop it when the id matches.
     */
    val lastMsgs = mutableMapOf<String, JSONObject>()     // conv -> ultimo messaggio
    /**
     * Live typing text per conv and sender. An empty typing text, or a message arriving from that
     * sender, removes the entry.
     */
    val drafts = mutableMapOf<String, MutableMap<String, String>>() // conv -> sender -> testo
    /**
     * Unread count per conv. It is never raised for visibleConv, and init skips it too.
     */
    val unread = mutableMapOf<String, Int>()

    // Email del nostro account: "" = sconosciuta.
    var myEmail = ""; private set
    // Versione dell'ultimo APK sul server (`latest` in init). Zero se ignota.
    var latestAndroid = 0; private set

    /** Conv con attività non viste (popolato da init). */
    val taskUnseen = mutableSetOf<String>()

    // --- Chiamate ---
    data class CallState(val conv: String, var callId: String?, val dir: String,
                         var url: String, val peer: String, var media: String = "video")
    /**
     * At most one pending call, outgoing ("out") or incoming ("in"). callInvite refuses and an
     * incoming call_ring auto-rejects while one exists. It is cleared on accept, reject, cancel or
     * unavailable.
     */
    var currentCall: CallState? = null; private set
    /**
     * Set by the chat screen. Messages for this conv are marked read at once instead of counting
     * as unread or raising a notification.
     */
    var visibleConv: String? = null
    // Task: conv aperta in TasksActivity.
    var visibleTasksConv: String? = null

    // Callback dal flusso di chiamata.
    var callListener: CallListener? = null
    // Controllo remoto della camera concesso nell'ultimo call_accepted.
    @Volatile var pendingCamCtl = false
    /**
     * The default empty bodies let a screen override only the events it handles.
     */
    interface CallListener {
        fun onRinging() {}
        fun onAccepted(url: String, media: String, conv: String, peer: String, role: String) {}
        fun onEnded(reason: String) {}
    }

    // Messaggi di segnalazione WebRTC nativa.
    @Volatile var rtcListener: RtcListener? = null
    /**
     * Receives the signalling frames unchanged; handle does not inspect their content.
     */
    interface RtcListener {
        fun onRtc(m: JSONObject)
    }
    /**
     * Uses the plain send, so the frame is lost when no socket exists.
     */
    fun sendRtc(o: JSONObject) = send(o)

    // Chiamata in corso (impostata da CallService): tiene attivo il watchdog e
    // spegne lo squillo in arrivo.
    var callActive = false
        set(on) { field = on; callWatch = on; recomputeWatchdog(); if (on) stopIncomingRinging() }

    // --- Listener UI per i segmenti con schermo aperto ---
    var listener: Listener? = null
        set(v) { field = v; fgWatch = v != null; recomputeWatchdog() }

    /**
     * Only one UI listener at a time. Assigning a non-null listener turns the foreground watchdog
     * on, and null turns it off unless a call keeps it running.
     */
    interface Listener {
        fun onConnection(connected: Boolean) {}
        fun onDelete(conv: String, id: Long) {}
        fun onEdit(conv: String, id: Long, text: String, edited: Long) {}
        fun onEmail(email: String) {}
        fun onHistory(conv: String, messages: JSONArray) {}
        fun onHistoryContext(conv: String, messages: JSONArray, aroundId: Long, atLatest: Boolean) {}
        fun onMessage(m: JSONObject) {}
        fun onNotice(text: String) {}
        fun onReceipt(conv: String, id: Long, status: String) {}
        fun onSearchResults(conv: String, q: String, messages: JSONArray) {}
        fun onStateChanged() {}
        fun onTask(conv: String, task: JSONObject) {}
        fun onTaskDeleted(conv: String, id: Long) {}
        fun onTasks(conv: String, tasks: JSONArray) {}
        fun onTyping(conv: String, user: String, text: String) {}
    }

    // Supervisione WebSocket, attiva con schermo aperto (`listener != null`)
    // oppure con chiamata in corso (callWatch): ping ogni WATCHDOG_PING_MS,
    // senza risposta entro PONG_TIMEOUT_MS si forza il reconnect.
    private var fgWatch = false
    private var callWatch = false
    /**
     * True while watchdogTick is scheduled, so recomputeWatchdog never posts the loop twice.
     */
    private var watchdogActive = false
    /**
     * With these values a ping goes out every 20 s. If no frame arrives in the following 8 s the
     * socket is restarted, so a dead link is noticed within about 28 s.
     */
    private val WATCHDOG_PING_MS = 20_000L
    private val PONG_TIMEOUT_MS = 8_000L
    /**
     * Set when a ping is sent. handle clears it on any frame, not only on a reply to the ping.
     */
    private var awaitingPong = false
    /**
     * Acts only when the wanted state differs from the current one. Calling it with no change does
     * nothing, so both setters can call it freely.
     */
    private fun recomputeWatchdog() {
        val want = fgWatch || callWatch
        if (want && !watchdogActive) { watchdogActive = true; main.postDelayed(watchdogTick, WATCHDOG_PING_MS) }
        else if (!want && watchdogActive) {
            watchdogActive = false
            main.removeCallbacks(watchdogTick); main.removeCallbacks(pongCheck)
            awaitingPong = false   // resetta: la prossima attivazione parte pulita
        }
    }
    private val watchdogTick = object : Runnable { override fun run() {
        // After recomputeWatchdog turns the loop off, this return ends it even if a tick was
        // already running.
        if (!watchdogActive) return
        // The tick keeps rescheduling itself while disconnected but only pings when a socket is
        // open, so pinging resumes once it reconnects.
        if (connected && ws != null) {
            awaitingPong = true
            ws?.send("{\"type\":\"ping\"}")
            // Removing first keeps exactly one pong check pending per ping.
            main.removeCallbacks(pongCheck)
            main.postDelayed(pongCheck, PONG_TIMEOUT_MS)
        }
        main.postDelayed(this, WATCHDOG_PING_MS)
    }}
    /**
     * Reconnects only if the watchdog is still on, the socket still counts as connected, and no
     * frame arrived since the ping.
     */
    private val pongCheck = Runnable { if (watchdogActive && connected && awaitingPong) { forceReconnect() } }

    // --- Network trigger ---------------------------------------------------
    // Al cambio della rete predefinita forza il reconnect.
    private fun watchNetwork() {
        // Without a ConnectivityManager no callback is registered, and reconnects rely on the
        // other triggers.
        val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return
        // The callback stays registered for the life of the process. The reconnect is posted to
        // main so socket state is only touched there. After logout it does nothing, because
        // wantConnection is false.
        cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                main.post { forceReconnect() }
            }
        })
    }

    fun init(c: Context) {
        // Only the first call, with any context, loads the saved server and token and creates
        // channels and the network callback. Services and activities can therefore all call it.
        if (::ctx.isInitialized) return
        ctx = c.applicationContext
        val p = ctx.getSharedPreferences("livetalk", Context.MODE_PRIVATE)
        // The non-null assertion holds because a default value is always given.
        serverUrl = p.getString("server", DEFAULT_SERVER)!!
        token = p.getString("token", "")!!
        me = p.getString("", "")!!
        makeChannels()
        watchNetwork()
    }

    var serverUrl = DEFAULT_SERVER; private set
    fun loggedIn() = token.isNotEmpty()

    // --- Conversazioni 1:1 vs gruppi ----------------------------------------
    fun dmConv(other: String) = "dm:" + listOf(me, other).sorted().joinToString(":")
    fun isGroup(conv: String) = conv.startsWith("g:")
    fun groupById(id: String) = groups.firstOrNull { it.optString("id") == id }
    /**
     * Returns the usernames from the group's members array. An unknown group or a missing array
     * gives an empty list.
     */
    fun groupMembers(id: String): List<String> =
        groupById(id)?.optJSONArray("members")?.let { a ->
            (0 until a.length()).map { a.getJSONObject(it).optString("username") }
        } ?: emptyList()
    /**
     * For a dm conv, splits the id, drops the prefix and takes the first name that is not me; for
     * example, bob sees "dm:alice:bob" as alice. For a group, it uses the name field or a generic
     * label.
     */
    fun convName(conv: String) =
        if (isGroup(conv)) groupById(conv)?.optString("name") ?: "Gruppo"
        else conv.split(":").drop(1).first { it != me }
    /**
     * Replaces the list entirely; a null array leaves it empty.
     */
    fun setGroups(arr: JSONArray?) {
        groups.clear()
        if (arr != null) for (i in 0 until arr.length()) groups.add(arr.getJSONObject(i))
    }

    // Comandi gruppo WS. Gli esiti arrivano via push `groups`.
    fun createGroup(name: String, members: List<String>) {
        // Members are sent as a JSON array of usernames. The result arrives later as a groups
        // frame, not as a reply to this call.
        val m = JSONArray(); members.forEach { m.put(it) }
        sendReliable(JSONObject().put("type", "group_create").put("name", name).put("members", m))
    }
    fun groupAdd(gid: String, username: String) = sendReliable(
        JSONObject().put("type", "group_add").put("id", gid).put("username", username))
    fun groupRemove(gid: String, username: String) = sendReliable(
        JSONObject().put("type", "group_remove").put("id", gid).put("username", username))
    fun groupRename(gid: String, name: String) = sendReliable(
        JSONObject().put("type", "group_rename").put("id", gid).put("name", name))
    fun groupLeave(gid: String) = sendReliable(
        JSONObject().put("type", "group_leave").put("id", gid))
    fun groupDelete(gid: String) = sendReliable(
        JSONObject().put("type", "group_delete").put("id", gid))

    // ================= HTTP =================
    private val http = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS).build()

    /**
     * Posts the credentials as JSON to /api/login on the server with trailing slashes trimmed. cb
     * receives null on success or an error text, always on the main thread. On success the server,
     * token and username are saved together, and connect and BootReceiver read them later.
     */
    fun login(server: String, user: String, pass: String, cb: (String?) -> Unit) {
        val base = server.trimEnd('/')
        val body = JSONObject().put("username", user).put("password", pass)
            .toString().toRequestBody("application/json".toMediaType())
        http.newCall(Request.Builder().url("$base/api/login").post(body).build())
            .enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) { main.post { cb("Rete non disponibile") } }
                override fun onResponse(call: Call, resp: Response) {
                    val txt = resp.body?.string() ?: ""
                    // Any non-2xx status, including server errors, is reported as wrong
                    // credentials.
                    if (!resp.isSuccessful) {
                        main.post { cb("Username o password non corretti") }
                        return
                    }
                    try {
                        val j = JSONObject(txt)
                        // A body lacking token or user throws here and reports an invalid
                        // response, leaving preferences untouched.
                        token = j.getString("token"); me = j.getString("user")
                        serverUrl = base
                        ctx.getSharedPreferences("livetalk", Context.MODE_PRIVATE).edit()
                            .putString("server", serverUrl).putString("token", token).putString("", me).apply()
                        main.post { cb(null) }
                    } catch (e: Exception) { main.post { cb("Risposta non valida") } }
                }
            })
    }

    fun logout() {
        // Clearing wantConnection before closing stops the close callback in dropped from
        // scheduling a reconnect.
        wantConnection = false
        ws?.close(1000, null)
        token = ""; me = ""; users.clear(); bots.clear(); reqIn.clear(); reqOut.clear()
        // Wiping the outbox means unacknowledged commands are never resent under the next account.
        // The preferences clear also removes the font scale setting stored in the same file.
        lastMsgs.clear(); drafts.clear(); unread.clear(); outbox.clear()
        ctx.getSharedPreferences("livetalk", Context.MODE_PRIVATE).edit().clear().apply()
        ctx.stopService(Intent(ctx, ChatService::class.java))
    }

    // ================= WebSocket =================
    private var ws: WebSocket? = null
    internal var wantConnection = false
    /**
     * Consecutive failure count for the backoff in dropped. onOpen and forceReconnect reset it to
     * zero.
     */
    private var retry = 0
    // Heartbeat adattivo: più corto su rete cellulare, più lungo su WiFi.
    private fun pingSeconds(): Long {
        // Returns the OkHttp ping interval: 300 s on Wi-Fi, 180 s on cellular, and 240 s otherwise
        // or when no network information is available. It is read only when a new socket is built.
        val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return 240L
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return 240L
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 300L
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 180L
            else -> 240L
        }
    }

    fun connect() {
        // Does nothing when logged out or while a socket object exists, even one still
        // handshaking. A new socket opens only after dropped or forceReconnect clears ws.
        if (!loggedIn() || ws != null) return
        wantConnection = true
        // replaceFirst changes only the scheme prefix, so https becomes wss and http becomes ws.
        // The token is sent as a query parameter.
        val wsUrl = serverUrl.replaceFirst("http", "ws") + "/ws?token=$token"
        // newBuilder shares the base client's connection pool and dispatcher, adding only this
        // ping interval.
        val client = http.newBuilder().pingInterval(pingSeconds(), TimeUnit.SECONDS).build()
        ws = client.newWebSocket(Request.Builder().url(wsUrl).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                main.post {
                    // The backoff reset and the outbox flush happen only after the handshake
                    // succeeds.
                    retry = 0; connected = true
                    main.removeCallbacks(connectTimeout)
                    listener?.onConnection(true)
                    flushOutbox()
                }
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                // Frames that are not JSON, or whose handling throws, are dropped silently.
                main.post { try { handle(JSONObject(text)) } catch (_: Exception) {} }
            }
            // Answering the server's close with a normal close leads to onClosed, which runs
            // dropped.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // The identity check ignores late callbacks from a socket that forceReconnect has
                // already replaced.
                main.post { if (ws === webSocket) dropped(response?.code) }
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                main.post { if (ws === webSocket) dropped(code) }
            }
        })
        // Watchdog handshake: se entro 12s non siamo connessi, forziamo un reconnect pulito.
        main.removeCallbacks(connectTimeout)
        // If the socket is still not connected 12 s after this point, connectTimeout restarts from
        // scratch.
        main.postDelayed(connectTimeout, 12_000)
    }
    internal val connectTimeout = Runnable { if (wantConnection && !connected) forceReconnect() }

    /**
     * Runs when the current socket ends. It clears the socket and heartbeat state and tells the
     * UI, then either logs out or schedules a reconnect.
     */
    internal fun dropped(code: Int?) {
        ws = null; connected = false
        // Pulisci subito lo stato heartbeat per non far scadere un pong
        // a vuoto sull'istanza morta.
        awaitingPong = false
        main.removeCallbacks(pongCheck)
        main.removeCallbacks(connectTimeout)
        listener?.onConnection(false)
        // Close code 4001 leads to logout instead of a retry. Because logout clears the token,
        // connect would refuse afterwards anyway.
        if (code == 4001) { logout(); return }
        if (wantConnection) {
            main.removeCallbacks(reconnect)
            // The delay is 1 s shifted left by the retry count, capped at 4: 1 s, 2 s, 4 s, 8 s,
            // then 16 s cut to 15 s for every later failure.
            main.postDelayed(reconnect, (1_000L shl minOf(retry++, 4)).coerceAtMost(15_000L))
        }
    }
    private val reconnect = Runnable { connect() }

    /** Forza un reconnect immediato, azzerando il backoff. */
    internal fun forceReconnect() {
        // Does nothing after logout or before the first connect.
        if (!wantConnection) return
        retry = 0
        main.removeCallbacks(reconnect)
        // cancel drops the old socket without a close handshake. Clearing ws makes that socket's
        // late callbacks fail the identity check and lets connect build a new one.
        ws?.cancel(); ws = null
        connect()
    }

    /**
     * Fire-and-forget: the frame is discarded while ws is null, and nothing resends it.
     */
    private fun send(obj: JSONObject) { ws?.send(obj.toString()) }

    // Comando affidabile: cid + outbox in memoria (max 500, il più vecchio esce).
    // La conferma del server lo toglie dall'outbox; finché resta, flushOutbox
    // lo rinvia a ogni riconnessione.
    private val outbox = LinkedHashMap<String, String>()
    private var cidSeq = 0L
    /**
     * The cid combines own name, the current time in ms and a counter, in the form
     * me-millis-counter. The counter separates two commands made in the same millisecond.
     */
    private fun nextCid() = "$me-${System.currentTimeMillis()}-${cidSeq++}"
    /**
     * The frame is stored before sending so it survives a disconnect. When offline it is only
     * queued, and flushOutbox sends it on the next open.
     */
    private fun sendReliable(obj: JSONObject) {
        val cid = nextCid()
        obj.put("cid", cid)
        val s = obj.toString()
        outbox[cid] = s
        // LinkedHashMap keeps insertion order, so the first key is the oldest command. With 501
        // entries, one is evicted.
        while (outbox.size > 500) outbox.remove(outbox.keys.first())
        if (connected) ws?.send(s)
    }
    /**
     * Resends every unacknowledged command in insertion order, including ones already sent before
     * the drop, so the server can receive the same cid more than once.
     */
    internal fun flushOutbox() { if (connected) outbox.values.toList().forEach { ws?.send(it) } }

    // --- Comandi WS ---
    fun sendTyping(conv: String, text: String) =
        send(JSONObject().put("type", "typing").put("conv", conv).put("text", text))

    /**
     * The attachment and reply ids are added only when given. Messages go through the outbox,
     * unlike typing, read or edit frames.
     */
    fun sendMessage(conv: String, text: String, attId: Long? = null, replyTo: Long? = null) {
        val o = JSONObject().put("type", "msg").put("conv", conv).put("text", text)
        if (attId != null) o.put("att_id", attId)
        if (replyTo != null) o.put("reply_to", replyTo)
        sendReliable(o)
    }

    /** Comandi rubrica: username normalizzato (trim + minuscolo), vuoto = ignorato. */
    private fun sendContact(type: String, username: String) {
        // Example: "  Alice " is sent as "alice". A blank name sends nothing and queues nothing.
        val u = username.trim().lowercase()
        if (u.isEmpty()) return
        sendReliable(JSONObject().put("type", type).put("username", u))
    }
    fun contactAdd(username: String) = sendContact("contact_add", username)
    fun contactAccept(username: String) = sendContact("contact_accept", username)
    fun contactReject(username: String) = sendContact("contact_reject", username)
    fun contactCancel(username: String) = sendContact("contact_cancel", username)
    fun contactRemove(username: String) = sendContact("contact_remove", username)
    /**
     * Unreliable. The stored address comes back later as an email frame, which updates myEmail.
     */
    fun setEmail(email: String) = send(JSONObject().put("type", "set_email").put("email", email.trim()))

    /**
     * Works only for dm convs and only with no call pending; otherwise it returns false. The peer
     * is the first name in the id that is not me, so alice calling in "dm:alice:bob" gets bob. The
     * call has no id until call_ringing supplies one.
     */
    fun callInvite(conv: String, media: String = "video"): Boolean {
        if (!conv.startsWith("dm:") || currentCall != null) return false
        val peer = conv.removePrefix("dm:").split(":").firstOrNull { it != me } ?: return false
        currentCall = CallState(conv, null, "out", "", peer, media)
        send(JSONObject().put("type", "call_invite").put("conv", conv).put("media", media))
        return true
    }
    /**
     * Stops local ringing and sends the accept. currentCall stays set until call_accepted, so a
     * cancel or rejection for the conv can still end it.
     */
    fun callAccept() {
        val c = currentCall ?: return
        stopIncomingRinging()
        // A missing call id is sent as JSON null rather than left out.
        send(JSONObject().put("type", "call_accept").put("conv", c.conv).put("call_id", c.callId ?: JSONObject.NULL))
    }
    fun callReject() {
        val c = currentCall ?: return
        // Unlike callAccept, reject and cancel clear the call locally right away, without waiting
        // for the server.
        send(JSONObject().put("type", "call_reject").put("conv", c.conv).put("call_id", c.callId ?: JSONObject.NULL))
        currentCall = null; cancelIncomingCall()
    }
    fun callCancel(reason: String) {
        val c = currentCall ?: return
        send(JSONObject().put("type", "call_cancel").put("conv", c.conv)
            .put("call_id", c.callId ?: JSONObject.NULL).put("reason", reason))
        currentCall = null; cancelIncomingCall()
    }
    fun clearCall() { currentCall = null; cancelIncomingCall() }

    /**
     * Rebuilds contacts, bots, requests and the auto-answer map from a contacts or init frame. A
     * missing users array gives an empty list, and a missing auto_answer object leaves the map
     * empty.
     */
    private fun applyContacts(m: JSONObject) {
        users.clear(); bots.clear(); reqIn.clear(); reqOut.clear()
        (m.optJSONArray("users") ?: JSONArray()).let { a ->
            for (i in 0 until a.length()) {
                val u = a.getJSONObject(i)
                val name = u.getString("username")
                if (name == me) continue
                users.add(name to u.optBoolean("online", false))
                if (u.optBoolean("bot", false)) bots.add(name)
            }
        }
        m.optJSONArray("requests_in")?.let { a -> for (i in 0 until a.length()) reqIn.add(a.getString(i)) }
        m.optJSONArray("requests_out")?.let { a -> for (i in 0 until a.length()) reqOut.add(a.getString(i)) }
        autoAnswer.clear()
        m.optJSONObject("auto_answer")?.let { o ->
            for (k in o.keys()) autoAnswer[k] = o.optString(k)
        }
    }

    // ================= RISPOSTA AUTOMATICA (contatti) =================
    // username del contatto -> mode: "video"|"audio"|"both"
    val autoAnswer = mutableMapOf<String, String>()

    fun setAutoAnswer(other: String, mode: String) {
        // Reliable command. The local autoAnswer map changes only when the next contacts frame
        // arrives.
        sendReliable(JSONObject().put("type", "auto_answer_set").put("username", other).put("mode", mode))
    }

    private fun autoAnswerMatches(from: String, media: String): Boolean {
        // Both "video" and "videocall" count as video, and "audio" and "intercom" count as audio.
        // For example, mode "audio" matches an incoming intercom but not a videocall. Any mode
        // other than these three never matches.
        val m = autoAnswer[from] ?: return false
        val isVideo = media == "video" || media == "videocall"
        val isAudio = media == "audio" || media == "intercom"
        return m == "both" || (m == "video" && isVideo) || (m == "audio" && isAudio)
    }

    // TRUE quando il contatto ha una risposta automatica valida per le videochiamate
    // ("video" o "both"): solo allora puo' controllare la mia camera.
    fun mayControlMyCamera(from: String) = autoAnswerMatches(from, "videocall")

    // ================= ALLEGATI =================
    fun attachmentUrl(id: Long) = "$serverUrl/api/attachment/$id?token=$token"

    // Carica una URI scelta dalla galleria. cb(attMeta?, errore?). 50 MB max.
    fun uploadFile(conv: String, uri: Uri, cb: (JSONObject?, String?) -> Unit) {
        // The MIME type falls back to a generic binary type when the provider reports none.
        val cr = ctx.contentResolver
        val mime = cr.getType(uri) ?: "application/octet-stream"
        // Name and size come from the provider's display name and size columns when present. Size
        // stays -1 if unknown, which skips the 50 MB check and makes the body report an unknown
        // length.
        var name = "file"; var size = -1L
        cr.query(uri, null, null, null, null)?.use { c ->
            val ni = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            val si = c.getColumnIndex(OpenableColumns.SIZE)
            if (c.moveToFirst()) { if (ni >= 0) name = c.getString(ni) ?: name; if (si >= 0 && !c.isNull(si)) size = c.getLong(si) }
        }
        if (size > MAX_UPLOAD) { main.post { cb(null, "File troppo grande (max 50 MB)") }; return }
        // Streams the content when OkHttp writes the request, so the file is never held in memory.
        // A null stream writes an empty body.
        val body = object : RequestBody() {
            override fun contentType() = mime.toMediaTypeOrNull()
            override fun contentLength() = size
            override fun writeTo(sink: BufferedSink) {
                cr.openInputStream(uri)?.use { ins -> ins.source().use { sink.writeAll(it) } }
            }
        }
        // Multipart form with token, conv and file parts, sent by postUpload.
        postUpload(MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("token", token).addFormDataPart("conv", conv)
            .addFormDataPart("file", name, body).build(), cb)
    }

    /** Carica un File locale (es. registrazione vocale). duration>0 = messaggio vocale. */
    fun uploadFile(conv: String, file: File, mime: String, durationSec: Int? = null, cb: (JSONObject?, String?) -> Unit) {
        // The size check uses File.length, which is 0 for a missing file. A duration is added only
        // when positive, marking a voice message.
        if (file.length() > MAX_UPLOAD) { main.post { cb(null, "File troppo grande (max 50 MB)") }; return }
        val mb = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("token", token).addFormDataPart("conv", conv)
            .addFormDataPart("file", file.name, file.asRequestBody(mime.toMediaTypeOrNull()))
        if (durationSec != null && durationSec > 0) mb.addFormDataPart("duration", durationSec.toString())
        postUpload(mb.build(), cb)
    }

    /**
     * Posts to /api/upload. cb receives either the parsed JSON or an error text, never both,
     * always on the main thread.
     */
    private fun postUpload(body: RequestBody, cb: (JSONObject?, String?) -> Unit) {
        http.newCall(Request.Builder().url("$serverUrl/api/upload").post(body).build())
            .enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) { main.post { cb(null, "Upload non riuscito") } }
                override fun onResponse(call: Call, resp: Response) {
                    val txt = resp.body?.string() ?: ""
                    if (!resp.isSuccessful) { main.post { cb(null, "Upload non riuscito") }; return }
                    val j = try { JSONObject(txt) } catch (_: Exception) { null }
                    main.post { if (j != null) cb(j, null) else cb(null, "Risposta non valida") }
                }
            })
    }

    // Cache LRU di Bitmap per gli allegati, chiave = id dell'allegato.
    internal val imgCache = LruCache<Long, Bitmap>(96)

    /**
     * A cached bitmap is returned synchronously on the calling thread. Otherwise the attachment is
     * fetched and cb runs later on main, with null on a network failure or undecodable bytes. The
     * LruCache counts entries, so it keeps up to 96 bitmaps whatever their size.
     */
    fun loadImage(id: Long, cb: (Bitmap?) -> Unit) {
        imgCache.get(id)?.let { cb(it); return }
        http.newCall(Request.Builder().url(attachmentUrl(id)).build())
            .enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) { main.post { cb(null) } }
                override fun onResponse(call: Call, resp: Response) {
                    // The HTTP status is not checked; a body that does not decode as an image
                    // yields null.
                    val bytes = resp.body?.bytes()
                    // Decodifica ridotta per contenere la memoria.
                    val bmp = bytes?.let { decodeSampled(it, 1280) }
                    if (bmp != null) imgCache.put(id, bmp)
                    main.post { cb(bmp) }
                }
            })
    }

    /** Decodifica bitmap con inSampleSize (potenza di 2) finché il lato
     *  più lungo non supera `maxEdgePx`. */
    internal fun decodeSampled(bytes: ByteArray, maxEdgePx: Int): Bitmap? {
        // The first pass reads only the dimensions. For a 4000x3000 image with maxEdgePx 1280, the
        // loop tries 1, 2, then 4, where 1000x750 fits, so the image decodes at a quarter of its
        // size.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
        var sample = 1
        while (opts.outWidth / sample > maxEdgePx || opts.outHeight / sample > maxEdgePx) sample *= 2
        val full = BitmapFactory.Options().apply { inSampleSize = sample }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, full)
    }

    // --- History / sync / modifiche ---
    fun requestHistory(conv: String) = send(JSONObject().put("type", "history").put("conv", conv))
    /**
     * Results come back as a search_results frame carrying the query, handled in handle.
     */
    fun search(conv: String, q: String) = send(JSONObject().put("type", "search").put("conv", conv).put("q", q))
    fun requestHistoryAround(conv: String, id: Long) =
        send(JSONObject().put("type", "history_around").put("conv", conv).put("id", id))
    /**
     * An empty id list sends nothing.
     */
    fun sendRead(conv: String, ids: List<Long>) {
        if (ids.isEmpty()) return
        val a = JSONArray(); ids.forEach { a.put(it) }
        send(JSONObject().put("type", "read").put("conv", conv).put("ids", a))
    }
    fun sendDelete(conv: String, id: Long) =
        send(JSONObject().put("type", "delete").put("conv", conv).put("id", id))
    fun sendHide(conv: String, id: Long) =
        send(JSONObject().put("type", "hide").put("conv", conv).put("id", id))
    fun sendEdit(conv: String, id: Long, text: String) =
        send(JSONObject().put("type", "edit").put("conv", conv).put("id", id).put("text", text))

    // --- Attività condivise (tasks) ---
    fun requestTasks(conv: String) = send(JSONObject().put("type", "task_list").put("conv", conv))
    /**
     * due is left out when null. Task changes go through the outbox, while listing and seen
     * markers use the plain send.
     */
    fun addTask(conv: String, title: String, descr: String, due: Long?, recur: String) {
        val o = JSONObject().put("type", "task_add").put("conv", conv)
            .put("title", title).put("descr", descr).put("recur", recur)
        if (due != null) o.put("due", due)
        sendReliable(o)
    }
    fun updateTask(conv: String, id: Long, title: String, descr: String, due: Long?, recur: String) {
        val o = JSONObject().put("type", "task_update").put("conv", conv)
            .put("id", id).put("title", title).put("descr", descr).put("recur", recur)
        if (due != null) o.put("due", due)
        sendReliable(o)
    }
    fun setTaskDone(conv: String, id: Long, done: Boolean) =
        sendReliable(JSONObject().put("type", "task_done").put("conv", conv).put("id", id).put("done", done))
    fun deleteTask(conv: String, id: Long) =
        sendReliable(JSONObject().put("type", "task_del").put("conv", conv).put("id", id))
    // Trascrizione di un messaggio vocale (server-side).
    fun sendTranscribe(conv: String, id: Long) =
        send(JSONObject().put("type", "transcribe").put("conv", conv).put("id", id))
    // Sintesi vocale del testo di un messaggio (server-side).
    fun sendTts(conv: String, id: Long) =
        send(JSONObject().put("type", "tts").put("conv", conv).put("id", id))
    /**
     * Asks the HTTP API for a call URL. On an error status cb gets the server's error field, or a
     * generic text if the body is not JSON.
     */
    fun startCall(conv: String, cb: (url: String?, err: String?) -> Unit) {
        val body = JSONObject().put("token", token).put("conv", conv)
            .toString().toRequestBody("application/json".toMediaType())
        http.newCall(Request.Builder().url("$serverUrl/api/call").post(body).build())
            .enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) { main.post { cb(null, "Rete non disponibile") } }
                override fun onResponse(call: Call, resp: Response) {
                    val txt = resp.body?.string() ?: ""
                    if (!resp.isSuccessful) {
                        val err = try { JSONObject(txt).optString("error", "Errore") } catch (e: Exception) { "Errore" }
                        main.post { cb(null, err) }
                        return
                    }
                    val url = try { JSONObject(txt).getString("url") } catch (e: Exception) { null }
                    main.post { if (url != null) cb(url, null) else cb(null, "Risposta non valida") }
                }
            })
    }

    /**
     * Dispatches one decoded frame, on the main thread, by its type field. A frame without a type
     * throws and is dropped by onMessage, and unknown types are ignored. Branches usually update
     * shared state first, then notify the listeners.
     */
    internal fun handle(m: JSONObject) {
        awaitingPong = false   // qualsiasi frame reale conferma che la tratta e' viva

        when (m.getString("type")) {
            "init" -> {
                // init is a full snapshot sent after each connect, so every collection below is
                // replaced rather than merged.
                assistant = m.optString("assistant", "")
                m.optJSONObject("media")?.let {   // capacita' media del server
                    mediaTranscribe = it.optBoolean("transcribe", false)
                    mediaTts = it.optBoolean("tts", false)
                }
                jitsi = m.optString("jitsi", "")
                callAudio = m.optBoolean("call_audio", false)
                myEmail = m.optString("email", "")
                // A missing latest object or android field leaves 0.
                latestAndroid = m.optJSONObject("latest")?.optInt("android", 0) ?: 0
                applyContacts(m)
                setGroups(m.optJSONArray("groups"))
                lastMsgs.clear()
                m.getJSONObject("last").let { lo -> for (k in lo.keys()) lastMsgs[k] = lo.getJSONObject(k) }
                unread.clear()
                m.optJSONObject("unread")?.let { uo ->
                    for (k in uo.keys()) {
                        val n = uo.optInt(k, 0)
                        if (n > 0 && k != visibleConv) unread[k] = n   // conv aperta già letta
                    }
                }
                taskUnseen.clear()
                m.optJSONArray("task_unseen")?.let { a ->
                    for (i in 0 until a.length()) {
                        val c = a.optString(i)
                        // Empty names and the conv currently open in TasksActivity are not marked
                        // unseen.
                        if (c.isNotEmpty() && c != visibleTasksConv) taskUnseen.add(c)
                    }
                }
                // Runs after unread and taskUnseen are rebuilt, so notifications for convs no
                // longer pending are removed.
                reconcileBadges()
                listener?.onStateChanged()
            }
            "contacts" -> { applyContacts(m); listener?.onStateChanged() }
            "groups" -> { setGroups(m.optJSONArray("groups")); listener?.onStateChanged() }
            "msg" -> {
                val conv = m.getString("conv")
                val s = m.getString("sender")
                // Stores the frame object itself, so later edit frames patch the preview in place.
                lastMsgs[conv] = m
                // A message from a sender ends that sender's typing preview in this conv.
                drafts[conv]?.remove(s)
                // Own messages neither count as unread nor notify. A message in the open conv is
                // reported read immediately by its id.
                if (s != me) {
                    if (conv != visibleConv) {
                        unread[conv] = (unread[conv] ?: 0) + 1
                        notifyMessage(conv, s, previewOf(m))
                    } else sendRead(conv, listOf(m.getLong("id")))
                }
                listener?.onMessage(m); listener?.onStateChanged()
            }
            // Conferma di un comando affidabile: lo toglie dall'outbox.
            "ack" -> outbox.remove(m.optString("cid"))
            "read_sync" -> {
                val conv = m.getString("conv")
                // Another client has read this conv, so its count and notification go away.
                unread.remove(conv); clearNotification(conv); listener?.onStateChanged()
            }
            "edit" -> {
                val conv = m.getString("conv"); val eid = m.getLong("id")
                val t = m.optString("text"); val ed = m.optLong("edited")
                // The preview is patched only when the edited id is the latest message.
                lastMsgs[conv]?.let { if (it.optLong("id") == eid) { it.put("text", t); it.put("edited", ed) } }
                listener?.onEdit(conv, eid, t, ed); listener?.onStateChanged()
            }
            "delete", "hidden" -> {
                val conv = m.getString("conv"); val eid = m.getLong("id")
                // Deleting the latest message removes the preview rather than falling back to an
                // older message.
                lastMsgs[conv]?.let { if (it.optLong("id") == eid) lastMsgs.remove(conv) }
                listener?.onDelete(conv, eid); listener?.onStateChanged()
            }
            "call_ringing" -> {
                // Only an outgoing call in the same conv is updated. The call id and URL stored
                // here are sent with later accept or cancel commands and used if call_accepted has
                // no url.
                currentCall?.let {
                    if (it.dir == "out" && it.conv == m.getString("conv")) {
                        it.callId = m.optString("call_id"); it.url = m.optString("url")
                        callListener?.onRinging()
                    }
                }
            }
            "call_accepted" -> {
                // Ignored with no pending call or for a different conv. A non-empty url in this
                // frame wins over the one from ringing, and media defaults to the invited media.
                val c = currentCall ?: return
                if (c.conv != m.getString("conv")) return
                val url = m.optString("url").ifEmpty { c.url }
                val media = m.optString("media", c.media)
                val conv = c.conv; val peer = c.peer
                val role = if (c.dir == "out") "caller" else "callee"
                // Il controllo remoto della camera vale solo per il caller e solo se concesso.
                pendingCamCtl = (role == "caller" && m.optBoolean("remote_cam", false))
                // The call is cleared before the handover, so CallActivity's resume check and a
                // later call_ring see no pending call.
                currentCall = null; cancelIncomingCall()
                // With a ringing screen registered, the screen launches the media and closes
                // itself; otherwise the media opens directly.
                if (callListener != null) callListener!!.onAccepted(url, media, conv, peer, role)
                else openMedia(url, media, conv, peer, role)
            }
            "call_rejected", "call_unavailable", "call_canceled" -> {
                currentCall?.let {
                    if (it.conv == m.getString("conv")) {
                        currentCall = null; cancelIncomingCall()
                        // The reason falls back to the frame type, so a bare call_rejected still
                        // maps to the rejected message in CallActivity.
                        callListener?.onEnded(m.optString("reason", m.getString("type")))
                    }
                }
            }
            // Chiamata in arrivo.
            "call_ring" -> {
                val conv = m.getString("conv")
                val cur = currentCall
                // A repeat ring for the pending conv only refreshes the call id, and the url when
                // present.
                if (cur != null && cur.conv == conv) {
                    // Stesso ring ripetuto: aggiorna call_id/url senza una seconda notifica.
                    cur.callId = m.optString("call_id")
                    if (m.has("url")) cur.url = m.optString("url")
                    return
                }
                // Also refuses while a native call is active, even though call_accepted has
                // already cleared currentCall.
                if (cur != null || callActive) {
                    // Gia' una chiamata diversa in corso: rifiuta automaticamente.
                    send(JSONObject().put("type", "call_reject").put("conv", conv).put("call_id", m.optString("call_id")))
                    return
                }
                val caller = m.optString("from")
                val media = m.optString("media", "video")
                currentCall = CallState(conv, m.optString("call_id"), "in", m.optString("url"), caller, media)
                // On auto-answer the notification is silent. The call screen opens with
                // answer=true only when the app is in the foreground; otherwise the notification
                // body carries answer=true.
                if (autoAnswerMatches(caller, media)) {
                    notifyIncomingCall(currentCall!!, auto = true)
                    if (App.inForeground) try { ctx.startActivity(Intent(ctx, CallActivity::class.java)
                        .putExtra("mode", "in").putExtra("conv", conv).putExtra("call_id", currentCall!!.callId)
                        .putExtra("peer", caller).putExtra("url", currentCall!!.url)
                        .putExtra("answer", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)) } catch (_: Exception) {}
                    return
                }
                notifyIncomingCall(currentCall!!)
            }
            // Segnalazione WebRTC nativa: girata al listener registrato.
            "rtc_offer", "rtc_reneg", "rtc_answer", "intercom_end", "rtc_ice", "rtc_bye", "rtc_cam" -> rtcListener?.onRtc(m)
            "presence" -> {
                // Only known contacts are updated. Presence for an unknown user is ignored but
                // still triggers onStateChanged.
                val i = users.indexOfFirst { it.first == m.getString("user") }
                val name = m.getString("user"); val on = m.getBoolean("online")
                if (i >= 0) users[i] = name to on
                listener?.onStateChanged()
            }
            "notice" -> listener?.onNotice(m.optString("text"))
            "email" -> { myEmail = m.optString("email", ""); listener?.onEmail(myEmail) }
            "typing" -> {
                val conv = m.getString("conv"); val s = m.getString("user")
                // Own typing echoes are ignored entirely.
                if (s == me) return
                val t = m.getString("text")
                // Empty text clears the sender's draft; otherwise the per-conv map is created on
                // first use.
                if (t.isEmpty()) drafts[conv]?.remove(s) else drafts.getOrPut(conv) { mutableMapOf() }[s] = t
                listener?.onTyping(conv, s, t); listener?.onStateChanged()
            }
            "receipt" -> listener?.onReceipt(m.getString("conv"), m.getLong("id"), m.getString("status"))
            "task_del" -> {
                val conv = m.getString("conv")
                val by = m.optString("by", "")
                // The UI gets onTaskDeleted in every case. Only the notification and the state
                // refresh depend on bumpTaskBadge.
                val shouldNotify = bumpTaskBadge(conv, by)
                if (shouldNotify) {
                    val title = m.optString("title", "")
                    notifyTask(conv, by, "del", title)
                }
                listener?.onTaskDeleted(conv, m.getLong("id"))
                if (shouldNotify) listener?.onStateChanged()
            }
            "task" -> {
                val conv = m.getString("conv"); val t = m.getJSONObject("task")
                val by = m.optString("by", "")
                // The act field selects the notification label in taskActLabel; a missing act
                // gives the generic updated label.
                val shouldNotify = bumpTaskBadge(conv, by)
                if (shouldNotify) {
                    val act = m.optString("act", "")
                    val title = t.optString("title", "")
                    notifyTask(conv, by, act, title)
                }
                listener?.onTask(conv, t)
                if (shouldNotify) listener?.onStateChanged()
            }
            "tasks" -> listener?.onTasks(m.getString("conv"), m.getJSONArray("tasks"))
            "history" -> {
                // Con chiave `around` è il contesto attorno a un messaggio,
                // altrimenti la history normale.
                val around = m.optJSONObject("around")
                // A missing at_latest flag is treated as true.
                if (around != null) {
                    listener?.onHistoryContext(
                        m.getString("conv"),
                        m.getJSONArray("messages"),
                        around.optLong("id"),
                        around.optBoolean("at_latest", true),
                    )
                } else {
                    listener?.onHistory(m.getString("conv"), m.getJSONArray("messages"))
                }
            }
            "search_results" -> listener?.onSearchResults(
                m.getString("conv"), m.optString("q", ""), m.getJSONArray("messages")
            )
        }
    }

    // ================= NOTIFICHE =================
    const val SERVICE_CH = "service2"
    const val TASKS_CH = "tasks"
    const val CALLS_CH = "calls2"
    /**
     * A fixed id means a new incoming call replaces the old notification, and cancelIncomingCall
     * removes it. Id 1 is the ChatService foreground notification, which reconcileBadges also
     * keeps.
     */
    const val CALL_NOTIF = 2

    /**
     * Called once from init, and the old channel ids are deleted. Creating an existing channel
     * again keeps the user's settings for it.
     */
    private fun makeChannels() {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        nm.deleteNotificationChannel("service")            // migrazione: vecchio canale
        nm.createNotificationChannel(NotificationChannel(
            SERVICE_CH, "Connessione", NotificationManager.IMPORTANCE_MIN).apply { setShowBadge(false) })
        nm.createNotificationChannel(NotificationChannel(
            "", "Messaggi", NotificationManager.IMPORTANCE_HIGH))
        nm.createNotificationChannel(NotificationChannel(
            TASKS_CH, "Attività condivise", NotificationManager.IMPORTANCE_DEFAULT))
        nm.deleteNotificationChannel("calls")              // migrazione: vecchio canale
        // The call channel is silent because startIncomingRinging plays the ringtone and vibration
        // directly.
        nm.createNotificationChannel(NotificationChannel(CALLS_CH, "Chiamate", NotificationManager.IMPORTANCE_HIGH)
            .apply {
                description = "Chiamate audio/video in arrivo"
                enableVibration(false)                     // gestita da startIncomingRinging
                setSound(null, null)                       // idem
                setShowBadge(false)
            })
    }

    // --- Suoneria/vibrazione per le chiamate in arrivo, pilotate direttamente ---
    private var ringtone: Ringtone? = null
    private var vibrator: Vibrator? = null

    private fun startIncomingRinging() {
        // Stops any earlier ringing first. In normal ringer mode it plays the default ringtone,
        // looping from Android P on, and vibrates. Vibrate mode only vibrates, and silent mode
        // does neither.
        stopIncomingRinging()
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        val mode = am?.ringerMode ?: AudioManager.RINGER_MODE_NORMAL
        if (mode == AudioManager.RINGER_MODE_NORMAL) {
            try {
                val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                ringtone = RingtoneManager.getRingtone(ctx, uri)?.apply {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isLooping = true
                    try { audioAttributes = AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build() } catch (_: Exception) {}
                    play()
                }
            } catch (_: Exception) {}
        }
        if (mode != AudioManager.RINGER_MODE_SILENT) {
            vibrator = ctx.getSystemService(Vibrator::class.java)
            try {
                // 0 ms delay, 700 ms on, 700 ms off. Repeat index 0 loops the pattern until
                // cancel.
                val pattern = longArrayOf(0, 700, 700)     // delay, on, off — ripete
                vibrator?.vibrate(VibrationEffect.createWaveform(pattern, 0))
            } catch (_: Exception) {}
        }
    }

    private fun stopIncomingRinging() {
        try { ringtone?.stop() } catch (_: Exception) {}
        ringtone = null
        try { vibrator?.cancel() } catch (_: Exception) {}
        vibrator = null
    }

    /**
     * Builds the CallActivity intent for the notification. answer=true makes the screen accept as
     * soon as it opens.
     */
    private fun notifyIncomingCallIntent(c: CallState, answer: Boolean) =
        Intent(ctx, CallActivity::class.java).putExtra("mode", "in").putExtra("conv", c.conv)
            .putExtra("call_id", c.callId).putExtra("peer", c.peer)
            .putExtra("url", c.url).putExtra("answer", answer)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)

    // Notifica chiamata in arrivo: fullScreenIntent per aprire CallActivity
    // anche a schermo spento; body tap = apri, azioni Rifiuta/Rispondi.
    // In risposta automatica niente squillo ne' pulsanti.
    private fun notifyIncomingCall(c: CallState, auto: Boolean = false) {
        // Request codes 20, 21 and 22 keep the three PendingIntents apart, since intents that
        // differ only in extras would otherwise be merged. FLAG_UPDATE_CURRENT refreshes the
        // extras for each new call. For auto-answer the body intent already accepts.
        val pi = PendingIntent.getActivity(ctx, 20, notifyIncomingCallIntent(c, auto),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val piAnswer = PendingIntent.getActivity(ctx, 21, notifyIncomingCallIntent(c, true),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val piReject = PendingIntent.getActivity(ctx, 22, notifyIncomingCallIntent(c, false).putExtra("reject", true),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val b = NotificationCompat.Builder(ctx, CALLS_CH)
            .setSmallIcon(R.drawable.ic_notify).setContentTitle(c.peer)
            .setContentText(if (auto) "📞 Risposta automatica…" else "📞 Chiamata in arrivo")
            .setCategory(NotificationCompat.CATEGORY_CALL).setPriority(NotificationCompat.PRIORITY_HIGH)
            .setOngoing(true).setAutoCancel(true)
            .setFullScreenIntent(pi, true).setContentIntent(pi)
        // Auto-answer shows no buttons and starts no ringing.
        if (!auto) b.addAction(0, "Rifiuta", piReject)
        if (!auto) b.addAction(0, "Rispondi", piAnswer)
        ctx.getSystemService(NotificationManager::class.java).notify(CALL_NOTIF, b.build())
        if (!auto) startIncomingRinging()
    }

    // Rimuovi la notifica + ferma suoneria/vibrazione quando la chiamata e' risolta.
    fun cancelIncomingCall() {
        // Called on every resolution path: accept, reject, cancel, unavailable and CallActivity's
        // finishCall.
        stopIncomingRinging()
        ctx.getSystemService(NotificationManager::class.java).cancel(CALL_NOTIF)
    }

    // Chiamate audio/intercom/videocall native, il resto apre la stanza video.
    fun openMedia(url: String, media: String, conv: String, peer: String, role: String) {
        // "videocall" starts a native video call, "intercom" and "audio" a native audio call, and
        // anything else opens url in the browser.
        when (media) {
            "videocall" -> startNativeCall(conv, peer, role, true)
            "intercom", "audio" -> startNativeCall(conv, peer, role, false)
            else -> openVideo(url)
        }
    }

    /**
     * Starts CallService first, then shows InCallActivity. camctl is true only for video calls
     * where the last call_accepted granted remote camera control. A failure of either start is
     * swallowed.
     */
    fun startNativeCall(conv: String, peer: String, role: String, video: Boolean) {
        val intent = Intent(ctx, CallService::class.java).setAction(CallService.ACTION_START)
            .putExtra("conv", conv).putExtra("peer", peer).putExtra("role", role).putExtra("video", video)
            .putExtra("camctl", video && pendingCamCtl)
        try { ctx.startForegroundService(intent) } catch (_: Exception) {}
        try {
            ctx.startActivity(Intent(ctx, InCallActivity::class.java).putExtra("conv", conv).putExtra("peer", peer)
                .putExtra("video", video).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Exception) {}
    }

    fun openVideo(url: String) {
        // An empty url opens nothing.
        if (url.isEmpty()) return
        // Config Jitsi nel fragment: prejoin disattivato, nome ed email dell'utente.
        val sep = if (url.contains("#")) "&" else "#"
        // The config goes into the URL fragment, after '&' if the URL already has one and '#'
        // otherwise. Name and email are URI-encoded and wrapped in encoded quotes, and the email
        // part is left out when unknown.
        val cfg = "config.prejoinPageEnabled=false&userInfo.displayName=%22" + Uri.encode(me) + "%22" +
            (if (myEmail.isNotEmpty()) "&userInfo.email=%22" + Uri.encode(myEmail) + "%22" else "")
        val full = "$url$sep$cfg"
        // Custom Tab, con il browser come ripiego.
        try {
            // If the Custom Tab cannot launch, a plain VIEW intent is tried, and a failure there
            // is ignored too.
            val tab = CustomTabsIntent.Builder().setShowTitle(true).build()
            tab.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            tab.launchUrl(ctx, Uri.parse(full))
        } catch (_: Exception) {
            try { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(full)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Exception) {}
        }
    }

    fun openAudio(conv: String, peer: String, role: String, persist: Boolean = false) {
        val enc = fun(s: String) = Uri.encode(s)
        // conv, peer and token are URI-encoded but role is not. persist adds the intercom mode,
        // and the app version code is appended.
        val url = serverUrl.trimEnd('/') + "/audio?conv=" + enc(conv) +
            "&peer=" + enc(peer) + "&role=" + role + "&token=" + enc(token) +
            (if (persist) "&mode=intercom" else "") +
            "&native=android&av=" + BuildConfig.VERSION_CODE
        try { ctx.startActivity(Intent(ctx, AudioCallActivity::class.java).putExtra("url", url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        catch (_: Exception) {}
    }

    // ID notifica per le attività di una conv (distinto da quello dei messaggi)
    private fun taskNotifId(conv: String) = "lt-task:$conv".hashCode()

    // Notifica di un messaggio in una conv non aperta.
    private fun notifyMessage(conv: String, sender: String, text: String) {
        // notifyMessage uses conv.hashCode as both request code and notification id, so a newer
        // message in the same conv replaces the older notification.
        val intent = Intent(ctx, ChatActivity::class.java)
            .putExtra("conv", conv).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // requestCode distinto per conv: ogni notifica apre la propria conversazione.
        val pi = PendingIntent.getActivity(ctx, conv.hashCode(), intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // Group notifications show the group name and sender; dm notifications show only the
        // sender.
        val title = if (isGroup(conv)) convName(conv) + " · " + sender else sender
        val n = NotificationCompat.Builder(ctx, "").setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(title).setContentText(text)
            .setContentIntent(pi).setAutoCancel(true).build()
        ctx.getSystemService(NotificationManager::class.java).notify(conv.hashCode(), n)
    }
    fun clearNotification(conv: String) = ctx.getSystemService(NotificationManager::class.java).cancel(conv.hashCode())

    // --- Attività condivise: badge e notifiche ---------------------------

    // Niente notifica per le proprie modifiche; se la conv e' aperta in
    // TasksActivity la segna vista. Ritorna true se la push va mostrata.
    private fun bumpTaskBadge(conv: String, by: String): Boolean {
        // Returns true only for another user's change in a conv not already marked unseen.
        // Repeated changes therefore raise one notification until tasksSeen clears the mark.
        // Changes with no author never notify.
        if (by.isEmpty() || by == me) return false
        // When TasksActivity shows this conv, the change is marked seen on the server immediately
        // and neither badge nor notification is raised.
        if (conv == visibleTasksConv) { sendTasksSeen(conv); return false }
        return taskUnseen.add(conv)
    }

    private fun taskActLabel(act: String): String = when (act) {
        "add" -> "📋 Nuova attività"
        "del" -> "🗑 Attività eliminata"
        "done" -> "✅ Attività completata"
        "reopen" -> "↩️ Attività riaperta"
        "update" -> "✏️ Attività modificata"
        else -> "📋 Attività aggiornata"
    }

    /**
     * The task notification id is derived from a prefixed conv string, so it differs from that
     * conv's message notification and each conv has one task notification.
     */
    private fun notifyTask(conv: String, by: String, act: String, title: String) {
        val intent = Intent(ctx, TasksActivity::class.java)
            .putExtra("conv", conv).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val pi = PendingIntent.getActivity(ctx, taskNotifId(conv), intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val notifTitle = if (isGroup(conv)) convName(conv) + " · " + by else by
        val body = taskActLabel(act) + (if (title.isNotEmpty()) ": $title" else "")
        val n = NotificationCompat.Builder(ctx, TASKS_CH).setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(notifTitle).setContentText(body)
            .setContentIntent(pi).setAutoCancel(true).build()
        ctx.getSystemService(NotificationManager::class.java).notify(taskNotifId(conv), n)
    }

    private fun sendTasksSeen(conv: String) = send(JSONObject().put("type", "tasks_seen").put("conv", conv))

    // L'utente ha aperto le attività di una conv: azzera il badge locale
    // e lo comunica al server.
    fun tasksSeen(conv: String) {
        // Clears the mark, removes the notification and tells the server. The UI is refreshed only
        // if a mark existed.
        val had = taskUnseen.remove(conv)
        ctx.getSystemService(NotificationManager::class.java).cancel(taskNotifId(conv))
        sendTasksSeen(conv)
        if (had) listener?.onStateChanged()
    }

    // Riconcilia le notifiche attive con unread/taskUnseen: cancella quelle
    // non piu' attese, tranne servizio (1) e chiamata.
    private fun reconcileBadges() {
        // Ids are recomputed the same way notifyMessage and notifyTask derive them. Any other
        // active notification of this app, except the call and the service one, is cancelled.
        val nm = ctx.getSystemService(NotificationManager::class.java)
        val expected = HashSet<Int>()
        unread.keys.forEach { expected.add(it.hashCode()) }
        taskUnseen.forEach { expected.add(taskNotifId(it)) }
        for (n in nm.activeNotifications) {
            val id = n.id
            if (id == CALL_NOTIF || id == 1) continue
            if (id !in expected) nm.cancel(id)
        }
    }

    /**
     * Text wins. Otherwise it shows the attachment name with a paperclip, or a generic label when
     * the name is missing. With neither text nor attachment it returns an empty string.
     */
    fun previewOf(m: JSONObject): String {
        val t = m.optString("text")
        if (t.isNotEmpty()) return t
        val att = m.optJSONObject("att")
        return att?.let { "📎 " + it.optString("name", "allegato") } ?: t
    }
}
