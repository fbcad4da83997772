/*
 * Shows one conversation, chosen by the "conv" extra. It sends text, staged attachments and voice
 * recordings through Chat, and receives history, new messages, receipts, edits, deletions and live
 * drafts through the Chat.Listener callbacks. Incoming data goes into msgs and receipts. rebuild()
 * then flattens msgs plus Chat.drafts into rows, inserting a date header whenever the day changes,
 * and MsgAdapter renders each row by its runtime type. The activity sets itself as Chat.listener
 * and Chat.visibleConv in onResume, and in onPause clears them only if they still point to this
 * conversation. While inContext is true, live appends and reconnect reloads are skipped until the
 * latest history is requested again.
 */
package it.norralor.livetalk

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/** Una conversazione: messaggi, invio (testo, allegati, vocali), bozze dal vivo, chiamate. */
class ChatActivity : AppCompatActivity(), Chat.Listener {

    /**
     * Read from the "conv" intent extra in onCreate, falling back to an empty string; each
     * callback compares its conv argument against it and ignores the others.
     */
    private lateinit var conv: String
    /**
     * Loaded messages in delivery order: show() replaces the whole list, onMessage appends, onEdit
     * mutates entries in place and onDelete removes them; rebuild() derives rows from this list
     * only.
     */
    private val msgs = mutableListOf<JSONObject>()
    /**
     * Last known status per message id; it is never cleared by show(), so statuses survive a
     * history reload.
     */
    private val receipts = mutableMapOf<Long, String>()
    // Righe della lista: giorno (String), messaggio (JSONObject) o bozza dal vivo (Pair).
    private val rows = mutableListOf<Any>()
    private val adapter = MsgAdapter()
    private lateinit var list: RecyclerView
    private lateinit var input: EditText
    private lateinit var replyBar: View
    /**
     * Message being answered; its "id" goes out as the reply argument of the next send() and is
     * then cleared.
     */
    private var replyTo: JSONObject? = null
    /**
     * Already uploaded attachment waiting for the next send(); only its "id" is sent with the
     * message.
     */
    private var pendingAtt: JSONObject? = null
    // Vero mentre si mostra il contesto di un risultato di ricerca (non gli ultimi messaggi).
    private var inContext = false
    /**
     * Non-null exactly while a recording runs; the mic button uses this to choose between stop and
     * start.
     */
    private var recorder: MediaRecorder? = null
    private var voiceFile: File? = null
    /**
     * Wall-clock start of the recording, used by stopVoice() to compute the duration in seconds.
     */
    private var voiceStart = 0L
    /**
     * Day headers are decided by comparing these formatted strings, so two timestamps share a
     * header only if they format to the same day in the device time zone.
     */
    private val dayFmt = SimpleDateFormat("d MMMM yyyy", Locale.ITALIAN)
    private val timeFmt = SimpleDateFormat("HH:mm", Locale.ITALIAN)

    /**
     * GetContent hands back null when the picker is cancelled; a successful upload only stages the
     * attachment, and the user still has to press send.
     */
    private val pickFile = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) upload(uri) { att -> setPending(att) }
    }
    /**
     * SearchActivity returns the chosen message as "jump_id"; 0 or a missing extra means no
     * choice, otherwise the window around that id is requested and arrives in onHistoryContext.
     */
    private val searchResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        val id = res.data?.getLongExtra("jump_id", 0L) ?: 0L
        if (res.resultCode == RESULT_OK && id != 0L) Chat.requestHistoryAround(conv, id)
    }
    /**
     * Recording starts only when the permission is granted; a refusal does nothing.
     */
    private val askMic = registerForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) startVoice()
    }

    /**
     * The base context is replaced by the one returned from FontScale.wrap, so every resource
     * lookup of this activity goes through it.
     */
    override fun attachBaseContext(newBase: Context) { super.attachBaseContext(FontScale.wrap(newBase)) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before any other Chat member is read here, including convName and isGroup below.
        Chat.init(this)
        conv = intent.getStringExtra("conv") ?: ""
        setContentView(R.layout.activity_chat)

        list = findViewById(R.id.messages)
        // stackFromEnd keeps a short list anchored at the bottom, next to the input, as chat lists
        // usually are.
        list.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        list.adapter = adapter
        input = findViewById(R.id.input)

        findViewById<View>(R.id.back_btn).setOnClickListener { finish() }
        findViewById<TextView>(R.id.chat_title).text = Chat.convName(conv)
        findViewById<View>(R.id.send_btn).setOnClickListener { send() }
        findViewById<View>(R.id.attach_btn).setOnClickListener { pickFile.launch("*/*") }
        findViewById<View>(R.id.attach_pending_clear).setOnClickListener { setPending(null) }
        replyBar = findViewById(R.id.reply_quote)
        // Tapping the visible reply quote cancels the reply.
        replyBar.setOnClickListener { setReply(null) }
        // One button, three cases: stop if a recorder is running, start if RECORD_AUDIO is already
        // granted, otherwise ask for it and let askMic start on success.
        findViewById<View>(R.id.mic_btn).setOnClickListener {
            when {
                recorder != null -> stopVoice()
                ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
                    PackageManager.PERMISSION_GRANTED -> startVoice()
                else -> askMic.launch(Manifest.permission.RECORD_AUDIO)
            }
        }
        findViewById<View>(R.id.search_btn).setOnClickListener {
            searchResult.launch(Intent(this, SearchActivity::class.java).putExtra("conv", conv))
        }
        // Leaves the search context by asking for the latest history; onHistory then resets
        // inContext and hides this button.
        findViewById<View>(R.id.context_latest).setOnClickListener { Chat.requestHistory(conv) }
        findViewById<View>(R.id.tasks_btn).setOnClickListener {
            startActivity(Intent(this, TasksActivity::class.java).putExtra("conv", conv))
        }
        findViewById<View>(R.id.call_btn).apply {
            // Audio calls are offered only in one-to-one conversations.
            visibility = if (Chat.isGroup(conv)) View.GONE else View.VISIBLE
            setOnClickListener { call("audio") }
        }
        findViewById<View>(R.id.video_btn).setOnClickListener {
            // One-to-one chats use the in-app call flow; groups ask Chat.startCall for a URL and
            // open it with Chat.openVideo, or show the returned error.
            if (!Chat.isGroup(conv)) call("videocall")
            else Chat.startCall(conv) { url, err ->
                if (url != null) Chat.openVideo(url) else Toast.makeText(this, err, Toast.LENGTH_LONG).show()
            }
        }
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Fires on every change, so the empty string is also sent when send() clears the
            // input, and the share_text prefill below is sent as typing too.
            override fun afterTextChanged(s: Editable?) { Chat.sendTyping(conv, s?.toString() ?: "") }
        })

        // Condivisione da un'altra app: il testo va nell'input, ogni file parte come messaggio.
        intent.getStringExtra("share_text")?.let { input.setText(it) }
        // Unlike the picker, each shared file is sent as its own message with empty text and no
        // reply as soon as its upload succeeds.
        intent.getParcelableArrayListExtra<Uri>("share_uris")?.forEach { uri ->
            upload(uri) { att -> Chat.sendMessage(conv, "", att.optLong("id")) }
        }
        // The socket may not exist yet; onConnection repeats this request once connected.
        Chat.requestHistory(conv)
    }

    override fun onResume() {
        super.onResume()
        Chat.visibleConv = conv
        Chat.listener = this
        Chat.connect()
        // Opening the conversation drops its unread counter and its notification.
        Chat.unread.remove(conv)
        Chat.clearNotification(conv)
        refreshHeader()
    }
    override fun onPause() {
        super.onPause()
        // Both values are cleared only if they still refer to this screen, so a pause never wipes
        // what another screen has already set.
        if (Chat.visibleConv == conv) Chat.visibleConv = null
        if (Chat.listener === this) Chat.listener = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // stop() can throw, for example when almost nothing was recorded; the error is ignored so
        // that release() always runs, and an unfinished recording is not uploaded.
        recorder?.let { try { it.stop() } catch (_: Exception) {}; it.release() }
        recorder = null
    }

    private fun refreshHeader() {
        // Groups show their member names joined by commas; a one-to-one chat shows "online" only
        // if some Chat.users entry whose first value equals the conversation name has second set
        // to true.
        findViewById<TextView>(R.id.chat_sub).text = if (Chat.isGroup(conv)) Chat.groupMembers(conv).joinToString(", ")
            else if (Chat.users.any { it.first == Chat.convName(conv) && it.second }) "online" else "offline"
        findViewById<View>(R.id.task_badge).visibility = if (conv in Chat.taskUnseen) View.VISIBLE else View.GONE
    }

    private fun call(media: String) {
        // CallActivity is started, in "out" mode, only when Chat.callInvite reports success.
        if (Chat.callInvite(conv, media)) startActivity(Intent(this, CallActivity::class.java)
            .putExtra("mode", "out").putExtra("conv", conv).putExtra("peer", Chat.convName(conv)))
    }

    private fun send() {
        val text = input.text.toString().trim()
        val att = pendingAtt
        // A message needs text or an attachment; an attachment-only message goes out with empty
        // text.
        if (text.isEmpty() && att == null) return
        Chat.sendMessage(conv, text, att?.optLong("id"), replyTo?.optLong("id"))
        input.setText("")
        // Every piece of composer state is reset only after the message has been handed to Chat.
        setPending(null); setReply(null)
    }

    private fun upload(uri: Uri, onDone: (JSONObject) -> Unit) {
        // onDone runs only on success; a failed upload shows the returned error and leaves
        // everything as it was.
        Chat.uploadFile(conv, uri) { att, err ->
            if (att != null) onDone(att) else Toast.makeText(this, err, Toast.LENGTH_LONG).show()
        }
    }

    private fun setPending(att: JSONObject?) {
        pendingAtt = att
        findViewById<View>(R.id.attach_pending).visibility = if (att == null) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.attach_pending_label).text = "📎 " + (att?.optString("name") ?: "")
    }

    private fun setReply(m: JSONObject?) {
        replyTo = m
        replyBar.visibility = if (m == null) View.GONE else View.VISIBLE
        if (m != null) {
            replyBar.findViewById<TextView>(R.id.reply_name).text = m.optString("sender")
            replyBar.findViewById<TextView>(R.id.reply_text).text = Chat.previewOf(m)
        }
    }

    // --- Messaggio vocale: primo tocco registra, secondo invia ---
    private fun startVoice() {
        // The cache file is created before the recorder, because setOutputFile needs its path.
        val f = File.createTempFile("voice", ".m4a", cacheDir)
        try {
            recorder = MediaRecorder(this).apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setOutputFile(f.absolutePath)
                // prepare() must come before start(); any exception during setup leaves recorder
                // null, shows a toast and returns before voiceFile or the button change.
                prepare(); start()
            }
        } catch (e: Exception) {
            recorder = null
            Toast.makeText(this, "Registrazione non riuscita", Toast.LENGTH_SHORT).show(); return
        }
        // Set only after start() succeeds, so stopVoice() never uploads a file from a failed
        // start.
        voiceFile = f; voiceStart = System.currentTimeMillis()
        findViewById<TextView>(R.id.mic_btn).text = "⏹"
    }

    private fun stopVoice() {
        val r = recorder ?: return
        // Cleared before stopping, so a second tap or onDestroy cannot stop and release the same
        // recorder again.
        recorder = null
        // A failed stop() is ignored and the upload below still runs.
        try { r.stop() } catch (_: Exception) {}
        r.release()
        findViewById<TextView>(R.id.mic_btn).text = "🎤"
        val f = voiceFile ?: return
        // Rounded up to whole seconds: 1,200 ms gives (1200 + 999) / 1000 = 2, and exactly 3,000
        // ms gives 3.
        val secs = ((System.currentTimeMillis() - voiceStart + 999) / 1000).toInt()
        // Sent as "audio/mp4" with its duration; bindMsg shows a microphone icon and m:ss for
        // attachments with a duration above 0.
        Chat.uploadFile(conv, f, "audio/mp4", secs) { att, err ->
            if (att != null) Chat.sendMessage(conv, "", att.optLong("id"))
            else Toast.makeText(this, err, Toast.LENGTH_LONG).show()
        }
    }

    // --- Eventi da Chat ---
    override fun onHistory(conv: String, messages: JSONArray) {
        if (conv != this.conv) return
        // A full history always means the latest window, so context mode ends here.
        inContext = false
        findViewById<View>(R.id.context_latest).visibility = View.GONE
        show(messages)
        // Always jumps to the last row, which may be a live draft rather than a message.
        list.scrollToPosition(rows.size - 1)
    }

    override fun onHistoryContext(conv: String, messages: JSONArray, aroundId: Long, atLatest: Boolean) {
        if (conv != this.conv) return
        // Context mode stays on unless the server says this window already reaches the newest
        // message.
        inContext = !atLatest
        findViewById<View>(R.id.context_latest).visibility = if (atLatest) View.GONE else View.VISIBLE
        show(messages)
        // Scrolls to the row holding the searched message; if it is not in the window, the list is
        // left where it is.
        val pos = rows.indexOfFirst { it is JSONObject && it.optLong("id") == aroundId }
        if (pos >= 0) list.scrollToPosition(pos)
    }

    private fun show(messages: JSONArray) {
        msgs.clear()
        for (i in 0 until messages.length()) msgs.add(messages.getJSONObject(i))
        // Read receipts go out for every loaded message from someone other than Chat.me, on each
        // load, including messages already marked read.
        Chat.sendRead(conv, msgs.filter { it.optString("sender") != Chat.me }.map { it.optLong("id") })
        rebuild()
    }

    override fun onMessage(m: JSONObject) {
        // While an older window is shown, live messages are not appended; they appear once the
        // latest history is reloaded.
        if (m.optString("conv") != conv || inContext) return
        msgs.add(m); rebuild()
        list.scrollToPosition(rows.size - 1)
    }

    override fun onReceipt(conv: String, id: Long, status: String) {
        if (conv != this.conv) return
        // "delivered" non sostituisce un "read" già arrivato.
        if (receipts[id] != "read") receipts[id] = status
        // Only the status text changes, yet the whole list is redrawn because rows hold no index
        // by id.
        adapter.notifyDataSetChanged()
    }

    override fun onEdit(conv: String, id: Long, text: String, edited: Long) {
        if (conv != this.conv) return
        // The stored JSONObject is edited in place; rebuild() runs even when the id is not loaded.
        msgs.firstOrNull { it.optLong("id") == id }?.let { it.put("text", text); it.put("edited", edited) }
        rebuild()
    }

    override fun onDelete(conv: String, id: Long) {
        if (conv != this.conv) return
        msgs.removeAll { it.optLong("id") == id }
        rebuild()
    }

    // A connessione (ri)aperta la history si richiede di nuovo: in onCreate il socket può non esserci.
    override fun onConnection(connected: Boolean) { if (connected && !inContext) Chat.requestHistory(conv) }
    /**
     * The draft text itself is not used here; rebuild() reads it again from Chat.drafts.
     */
    override fun onTyping(conv: String, user: String, text: String) { if (conv == this.conv) rebuild() }
    override fun onStateChanged() = refreshHeader()
    override fun onNotice(text: String) { Toast.makeText(this, text, Toast.LENGTH_LONG).show() }

    private fun rebuild() {
        rows.clear()
        var day = ""
        for (m in msgs) {
            // A header is added whenever the day differs from the previous message's: a message at
            // 23:50 followed by one at 00:10 the next day produces two headers.
            val d = dayFmt.format(Date(m.optLong("ts")))
            if (d != day) { rows.add(d); day = d }
            rows.add(m)
        }
        // Drafts come after all messages as (user, text) pairs and are drawn with item_msg_live.
        Chat.drafts[conv]?.forEach { (u, t) -> rows.add(u to t) }
        adapter.notifyDataSetChanged()
    }

    private fun menu(m: JSONObject) {
        val mine = m.optString("sender") == Chat.me
        val att = m.optJSONObject("att")
        // Labels and actions are kept as pairs, so the dialog's item index maps straight back to
        // its action; replying is always offered.
        val actions = mutableListOf<Pair<String, () -> Unit>>("Rispondi" to { setReply(m) })
        if (mine) {
            actions.add("Modifica" to { edit(m) })
            actions.add("Elimina" to { Chat.sendDelete(conv, m.optLong("id")) })
        } else actions.add("Nascondi" to { Chat.sendHide(conv, m.optLong("id")) })
        // Transcription is offered only when Chat.mediaTranscribe is set and the attachment's MIME
        // type starts with "audio/"; reading aloud needs Chat.mediaTts and non-empty text.
        if (Chat.mediaTranscribe && att != null && att.optString("mime").startsWith("audio/"))
            actions.add("Trascrivi" to { Chat.sendTranscribe(conv, m.optLong("id")) })
        if (Chat.mediaTts && m.optString("text").isNotEmpty())
            actions.add("Leggi ad alta voce" to { Chat.sendTts(conv, m.optLong("id")) })
        AlertDialog.Builder(this).setItems(actions.map { it.first }.toTypedArray()) { _, i -> actions[i].second() }.show()
    }

    private fun edit(m: JSONObject) {
        val e = EditText(this).apply { setText(m.optString("text")) }
        AlertDialog.Builder(this).setTitle("Modifica").setView(e)
            .setPositiveButton("Salva") { _, _ -> Chat.sendEdit(conv, m.optLong("id"), e.text.toString().trim()) }
            .setNegativeButton("Annulla", null).show()
    }

    /**
     * From 1,048,576 bytes up, MB with one decimal: 1,572,864 gives 1.5, with the decimal
     * separator of the default locale. Below that, KB rounded up: 1,500 gives (1500 + 1023) / 1024
     * = 2 KB, and 0 gives 0 KB.
     */
    private fun sizeLabel(b: Long) = if (b >= 1024 * 1024) "%.1f MB".format(b / 1048576.0) else "${(b + 1023) / 1024} KB"

    private inner class MsgAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = rows.size
        /**
         * The view type is the layout id itself, so onCreateViewHolder can inflate viewType
         * directly; Strings are headers, JSONObjects are split by sender, and anything else (the
         * draft pairs) uses the live layout.
         */
        override fun getItemViewType(pos: Int): Int = when (val r = rows[pos]) {
            is String -> R.layout.item_msg_date
            is JSONObject -> if (r.optString("sender") == Chat.me) R.layout.item_msg_mine else R.layout.item_msg_other
            else -> R.layout.item_msg_live
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false)) {}

        override fun onBindViewHolder(h: RecyclerView.ViewHolder, pos: Int) {
            val v = h.itemView
            when (val r = rows[pos]) {
                is String -> v.findViewById<TextView>(R.id.date_label).text = r
                is Pair<*, *> -> {
                    // Both casts rely on Chat.drafts holding String user names and String texts.
                    v.findViewById<TextView>(R.id.sender).text = r.first as String
                    v.findViewById<TextView>(R.id.body).text = r.second as String
                }
                is JSONObject -> bindMsg(v, r)
            }
        }

        private fun bindMsg(v: View, m: JSONObject) {
            val mine = m.optString("sender") == Chat.me
            // The sender label exists only on other people's bubbles and is shown only in groups.
            if (!mine) v.findViewById<TextView>(R.id.sender).apply {
                text = m.optString("sender")
                visibility = if (Chat.isGroup(conv)) View.VISIBLE else View.GONE
            }
            val text = m.optString("text")
            // Hidden when the text is empty, as for attachment-only messages.
            v.findViewById<TextView>(R.id.body).apply { this.text = text; visibility = if (text.isEmpty()) View.GONE else View.VISIBLE }
            v.findViewById<TextView>(R.id.time).text = timeFmt.format(Date(m.optLong("ts"))) +
                (if (m.optLong("edited") > 0) " (modificato)" else "")
            // Only own messages show a status: "read" gives two ticks plus "letto", "delivered"
            // gives two ticks, and anything else, including no receipt yet, gives one tick.
            if (mine) v.findViewById<TextView>(R.id.status).text = when (receipts[m.optLong("id")]) {
                "read" -> "✓✓ letto"; "delivered" -> "✓✓"; else -> "✓"
            }
            // Citazione del messaggio a cui risponde, se è nella lista.
            val quoted = msgs.firstOrNull { m.has("reply_to") && it.optLong("id") == m.optLong("reply_to") }
            v.findViewById<View>(R.id.reply_quote).visibility = if (quoted == null) View.GONE else View.VISIBLE
            if (quoted != null) {
                v.findViewById<TextView>(R.id.reply_name).text = quoted.optString("sender")
                v.findViewById<TextView>(R.id.reply_text).text = Chat.previewOf(quoted)
            }
            val att = m.optJSONObject("att")
            val img = v.findViewById<ImageView>(R.id.attach_img)
            val file = v.findViewById<View>(R.id.attach_file)
            // Both attachment views are reset first because holders are recycled between rows.
            img.visibility = View.GONE; file.visibility = View.GONE
            if (att != null) {
                val id = att.optLong("id")
                val open = View.OnClickListener {
                    // Opens Chat.attachmentUrl(id) with ACTION_VIEW; if no app can handle it, the
                    // exception is ignored.
                    try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Chat.attachmentUrl(id)))) } catch (_: Exception) {}
                }
                if (att.optString("mime").startsWith("image/")) {
                    // The old drawable is cleared before the asynchronous load, so a recycled
                    // holder does not show the previous image while it waits.
                    img.visibility = View.VISIBLE; img.setImageDrawable(null); img.setOnClickListener(open)
                    Chat.loadImage(id) { bmp -> if (bmp != null) img.setImageBitmap(bmp) }
                } else {
                    file.visibility = View.VISIBLE; file.setOnClickListener(open)
                    // A duration above 0 marks a voice message: 75 seconds is appended as " ·
                    // 1:15".
                    val dur = att.optInt("duration")
                    v.findViewById<TextView>(R.id.attach_icon).text = if (dur > 0) "🎤" else "📄"
                    v.findViewById<TextView>(R.id.attach_name).text = att.optString("name")
                    v.findViewById<TextView>(R.id.attach_size).text = sizeLabel(att.optLong("size")) +
                        (if (dur > 0) " · %d:%02d".format(dur / 60, dur % 60) else "")
                }
            }
            // A long press on any message opens menu() for it.
            v.setOnLongClickListener { menu(m); true }
        }
    }
}
