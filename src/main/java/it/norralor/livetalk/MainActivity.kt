/*
 * Main screen of a logged-in user: it lists one-to-one conversations and groups, shows contact
 * requests, and offers dialogs for email, text size, groups and per-contact auto-answer. When
 * Chat.loggedIn() is false, onCreate sends the user to LoginActivity and stops; otherwise it
 * starts ChatService in the foreground. Every Chat.Listener callback ends in refresh(), which
 * rereads Chat state, rebuilds and sorts convs, and redraws the requests box, while ConvAdapter
 * reads Chat again for each row it binds. The activity becomes Chat.listener in onResume and gives
 * the role up in onPause only if it still holds it.
 */
package it.norralor.livetalk

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Schermata principale: conversazioni (DM e gruppi), rubrica, gruppi e impostazioni. */
class MainActivity : AppCompatActivity(), Chat.Listener {

    /**
     * Conversation ids in display order, rebuilt from scratch by refresh().
     */
    private val convs = mutableListOf<String>()
    private val adapter = ConvAdapter()
    private val timeFmt = SimpleDateFormat("HH:mm", Locale.ITALIAN)

    override fun attachBaseContext(newBase: Context) { super.attachBaseContext(FontScale.wrap(newBase)) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Chat.init(this)
        // Returning before setContentView means no views exist on this path.
        if (!Chat.loggedIn()) { goLogin(); return }
        // Il servizio in primo piano tiene viva la connessione anche con l'app chiusa.
        ContextCompat.startForegroundService(this, Intent(this, ChatService::class.java))
        setContentView(R.layout.activity_main)

        val list = findViewById<RecyclerView>(R.id.conv_list)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter

        // Logs out through Chat, then replaces this screen with the login screen.
        findViewById<View>(R.id.logout_btn).setOnClickListener { Chat.logout(); goLogin() }
        findViewById<View>(R.id.font_btn).setOnClickListener { pickFont() }
        findViewById<View>(R.id.me_name).setOnClickListener { editEmail() }
        findViewById<View>(R.id.new_group_btn).setOnClickListener { newGroup() }
        findViewById<View>(R.id.update_banner).setOnClickListener { AppUpdater.update(this) }
        val addInput = findViewById<EditText>(R.id.add_contact_input)
        findViewById<View>(R.id.add_contact_btn).setOnClickListener {
            // The raw field text, untrimmed, is handed to Chat.contactAdd, and the field is
            // cleared.
            Chat.contactAdd(addInput.text.toString()); addInput.setText("")
        }
    }

    override fun onResume() {
        super.onResume()
        // Without a session nothing is registered or refreshed.
        if (!Chat.loggedIn()) return
        Chat.listener = this; Chat.connect(); refresh()
    }
    override fun onPause() { super.onPause(); if (Chat.listener === this) Chat.listener = null }

    private fun goLogin() { startActivity(Intent(this, LoginActivity::class.java)); finish() }

    override fun onConnection(connected: Boolean) {
        // Una chiusura 4001 fa logout subito dopo questo avviso.
        if (!connected) window.decorView.post { if (!Chat.loggedIn()) goLogin() }
        // Runs on both connect and disconnect, so the connection label always follows
        // Chat.connected.
        refresh()
    }
    override fun onStateChanged() = refresh()
    override fun onTyping(conv: String, user: String, text: String) = refresh()
    override fun onEmail(email: String) = refresh()
    override fun onNotice(text: String) { Toast.makeText(this, text, Toast.LENGTH_LONG).show() }

    private fun refresh() {
        findViewById<TextView>(R.id.me_name).text =
            if (Chat.myEmail.isEmpty()) Chat.me else "${Chat.me} · ${Chat.myEmail}"
        findViewById<TextView>(R.id.conn_status).text = if (Chat.connected) "Connesso" else "Connessione…"
        // The banner appears when Chat.latestAndroid is newer than this build's version code;
        // tapping it calls AppUpdater.update.
        findViewById<View>(R.id.update_banner).visibility =
            if (Chat.latestAndroid > BuildConfig.VERSION_CODE) View.VISIBLE else View.GONE
        // Come in ShareActivity: ultimo messaggio più recente prima, poi per nome.
        convs.clear()
        // One DM conversation per contact plus every group id, newest last message first.
        // Conversations without messages count as timestamp 0 and sink to the bottom, and ties are
        // sorted by lowercase name, so "Anna" comes before "bruno".
        convs.addAll((Chat.users.map { Chat.dmConv(it.first) } + Chat.groups.map { it.optString("id") })
            .sortedWith(compareByDescending<String> { Chat.lastMsgs[it]?.optLong("ts") ?: 0L }
                .thenBy { Chat.convName(it).lowercase() }))
        adapter.notifyDataSetChanged()
        showRequests()
    }

    private fun showRequests() {
        val box = findViewById<LinearLayout>(R.id.requests_container)
        box.removeAllViews()
        // Each row gives the label all remaining width (weight 1) and adds one button per action.
        fun row(label: String, vararg actions: Pair<String, () -> Unit>) {
            val r = LinearLayout(this)
            r.addView(TextView(this).apply { text = label },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            for ((t, a) in actions) r.addView(Button(this).apply { text = t; setOnClickListener { a() } })
            box.addView(r)
        }
        // Incoming requests can be accepted or rejected; outgoing ones can only be cancelled.
        for (u in Chat.reqIn) row("$u vuole aggiungerti",
            "Accetta" to { Chat.contactAccept(u) }, "Rifiuta" to { Chat.contactReject(u) })
        for (u in Chat.reqOut) row("Richiesta inviata a $u", "Annulla" to { Chat.contactCancel(u) })
        // The box disappears when there are no requests at all.
        box.visibility = if (box.childCount > 0) View.VISIBLE else View.GONE
    }

    private fun pickFont() {
        AlertDialog.Builder(this).setTitle("Dimensione testo")
            .setItems(FontScale.LABELS.toTypedArray()) { _, i -> FontScale.set(this, FontScale.KEYS[i]); recreate() }
            .show()
    }

    private fun editEmail() {
        val input = EditText(this).apply { setText(Chat.myEmail); hint = "Email" }
        AlertDialog.Builder(this).setTitle("La tua email").setView(input)
            .setPositiveButton("Salva") { _, _ -> Chat.setEmail(input.text.toString()) }
            .setNegativeButton("Annulla", null).show()
    }

    private fun newGroup() {
        val input = EditText(this).apply { hint = "Nome del gruppo" }
        AlertDialog.Builder(this).setTitle("Nuovo gruppo").setView(input)
            .setPositiveButton("Avanti") { _, _ ->
                val name = input.text.toString().trim()
                // An empty name closes the dialog without doing anything; otherwise every contact
                // is offered as a possible member.
                if (name.isNotEmpty()) pickUsers("Membri", Chat.users.map { it.first }) { Chat.createGroup(name, it) }
            }
            .setNegativeButton("Annulla", null).show()
    }

    private fun pickUsers(title: String, users: List<String>, onPick: (List<String>) -> Unit) {
        // One flag per user, all initially false, updated as boxes are ticked.
        val checked = BooleanArray(users.size)
        AlertDialog.Builder(this).setTitle(title)
            .setMultiChoiceItems(users.toTypedArray(), checked) { _, i, on -> checked[i] = on }
            .setPositiveButton("OK") { _, _ -> onPick(users.filterIndexed { i, _ -> checked[i] }) }
            .setNegativeButton("Annulla", null).show()
    }

    private fun convMenu(conv: String) {
        val name = Chat.convName(conv)
        // One-to-one conversations get a two-item menu; the conversation name doubles as the
        // contact name.
        if (!Chat.isGroup(conv)) {
            AlertDialog.Builder(this).setTitle(name)
                .setItems(arrayOf("Risposta automatica…", "Rimuovi contatto")) { _, i ->
                    if (i == 0) autoAnswer(name) else Chat.contactRemove(name)
                }.show()
            return
        }
        AlertDialog.Builder(this).setTitle(name)
            .setItems(arrayOf("Rinomina", "Aggiungi membro", "Rimuovi membro", "Esci dal gruppo", "Elimina gruppo")) { _, i ->
                val members = Chat.groupMembers(conv)
                when (i) {
                    0 -> {
                        val input = EditText(this).apply { setText(name) }
                        AlertDialog.Builder(this).setTitle("Rinomina").setView(input)
                            .setPositiveButton("OK") { _, _ -> Chat.groupRename(conv, input.text.toString().trim()) }
                            .setNegativeButton("Annulla", null).show()
                    }
                    // Only contacts who are not yet members are offered, and each chosen user is
                    // added with a separate call.
                    1 -> pickUsers("Aggiungi", Chat.users.map { it.first }.filter { it !in members }) { l ->
                        l.forEach { Chat.groupAdd(conv, it) } }
                    // You cannot remove yourself here; leaving the group is a separate item.
                    2 -> pickUsers("Rimuovi", members.filter { it != Chat.me }) { l -> l.forEach { Chat.groupRemove(conv, it) } }
                    // Leaving and deleting act immediately, with no confirmation dialog.
                    3 -> Chat.groupLeave(conv)
                    4 -> Chat.groupDelete(conv)
                }
            }.show()
    }

    private fun autoAnswer(user: String) {
        // modes and labels are parallel arrays: the chosen index selects both the label and the
        // value sent.
        val modes = arrayOf("off", "audio", "video", "both")
        val labels = arrayOf("Disattivata", "Solo audio", "Solo video", "Audio e video")
        AlertDialog.Builder(this).setTitle("Risposta automatica per $user")
            .setSingleChoiceItems(labels, modes.indexOf(Chat.autoAnswer[user] ?: "off").coerceAtLeast(0)) { d, i ->
                Chat.setAutoAnswer(user, modes[i]); d.dismiss()
            }.show()
    }

    private inner class ConvAdapter : RecyclerView.Adapter<ConvAdapter.VH>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_conv, parent, false))
        override fun getItemCount() = convs.size
        override fun onBindViewHolder(h: VH, pos: Int) {
            val conv = convs[pos]
            val last = Chat.lastMsgs[conv]
            h.name.text = Chat.convName(conv)
            // Una bozza dal vivo ha la precedenza sull'ultimo messaggio.
            val draft = Chat.drafts[conv]?.entries?.lastOrNull()
            h.preview.text = when {
                draft != null -> "✍️ " + (if (Chat.isGroup(conv)) "${draft.key}: " else "") + draft.value
                last != null -> Chat.previewOf(last)
                else -> ""
            }
            // The time stays empty when the conversation has no message.
            h.time.text = last?.let { timeFmt.format(Date(it.optLong("ts"))) } ?: ""
            val n = Chat.unread[conv] ?: 0
            h.badge.text = n.toString()
            // The badge is hidden when the unread count is missing or 0.
            h.badge.visibility = if (n > 0) View.VISIBLE else View.GONE
            // The online dot is shown for one-to-one conversations only, using the same users
            // lookup as the chat header.
            val online = !Chat.isGroup(conv) && Chat.users.any { it.first == Chat.convName(conv) && it.second }
            h.online.visibility = if (online) View.VISIBLE else View.GONE
            h.tasks.visibility = if (conv in Chat.taskUnseen) View.VISIBLE else View.GONE
            h.itemView.setOnClickListener {
                startActivity(Intent(this@MainActivity, ChatActivity::class.java).putExtra("conv", conv))
            }
            // A long press opens the conversation menu instead of the chat.
            h.itemView.setOnLongClickListener { convMenu(conv); true }
        }
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val name: TextView = v.findViewById(R.id.name)
            val preview: TextView = v.findViewById(R.id.preview)
            val time: TextView = v.findViewById(R.id.time)
            val badge: TextView = v.findViewById(R.id.badge)
            val online: View = v.findViewById(R.id.online_dot)
            val tasks: View = v.findViewById(R.id.task_badge)
        }
    }
}
