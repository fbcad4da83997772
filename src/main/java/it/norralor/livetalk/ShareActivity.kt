/*
 * Receives content shared from other apps. It collects EXTRA_TEXT and one or more EXTRA_STREAM
 * URIs, asks the user to pick a direct chat or a group, and starts ChatActivity with "conv",
 * "share_text" and "share_uris". Without a session it sends the user to LoginActivity. With
 * nothing to share, no conversations or a cancelled dialog, it simply finishes.
 */
package it.norralor.livetalk

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

/** LiveTalk come destinazione di condivisione: quando l'utente condivide qualcosa da un'altra app,
 *  questa attività chiede la conversazione (DM o gruppo) e inoltra testo e/o file a `ChatActivity`. */
class ShareActivity : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context) { super.attachBaseContext(FontScale.wrap(newBase)) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Chat.init(this)
        // The shared content is dropped here and is not passed on to LoginActivity.
        if (!Chat.loggedIn()) {
            Toast.makeText(this, "Accedi a LiveTalk prima di condividere", Toast.LENGTH_LONG).show()
            startActivity(Intent(this, LoginActivity::class.java)); finish(); return
        }
        val text = intent.getStringExtra(Intent.EXTRA_TEXT)
        val uris = extractUris()
        // Text made only of whitespace counts as nothing to share.
        if ((text.isNullOrBlank()) && uris.isEmpty()) {
            Toast.makeText(this, "Niente da condividere", Toast.LENGTH_SHORT).show(); finish(); return
        }
        pickConversation { conv -> forward(conv, text, uris) }
    }

    private fun extractUris(): List<Uri> {
        val out = mutableListOf<Uri>()
        // ACTION_SEND_MULTIPLE carries a list of streams. Any other action is read as a single
        // stream, and a stream that is not a Uri is ignored.
        if (Intent.ACTION_SEND_MULTIPLE == intent.action) {
            intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)?.let { out.addAll(it) }
        } else {
            (intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri)?.let { out.add(it) }
        }
        return out
    }

    private fun pickConversation(onPick: (String) -> Unit) {
        data class Row(val key: String, val name: String)
        // Direct chats are keyed by Chat.dmConv of the user and named after it; groups use their
        // id and name. Rows are ordered newest first by the ts of their last message, with no
        // message counting as 0, then by name ignoring case.
        val rows = (Chat.users.map { Row(Chat.dmConv(it.first), it.first) } +
            Chat.groups.map { Row(it.optString("id"), it.optString("name")) })
            .sortedWith(compareByDescending<Row> { Chat.lastMsgs[it.key]?.optLong("ts") ?: 0L }
                .thenBy { it.name.lowercase() })
        // With no users and no groups there is nothing to pick, so the activity closes without a
        // message.
        if (rows.isEmpty()) { finish(); return }
        // keys and names keep the order of rows, so dialog index i maps back to the chosen
        // conversation.
        val keys = rows.map { it.key }
        val names = rows.map { it.name }.toTypedArray()
        AlertDialog.Builder(this).setTitle("Condividi in…")
            .setItems(names) { _, i -> onPick(keys[i]) }
            .setOnCancelListener { finish() }.show()
    }

    private fun forward(conv: String, text: String?, uris: List<Uri>) {
        val it = Intent(this, ChatActivity::class.java)
            .putExtra("conv", conv)
        if (!text.isNullOrBlank()) it.putExtra("share_text", text)
        if (uris.isNotEmpty()) {
            it.putParcelableArrayListExtra("share_uris", ArrayList(uris))
            // Concedi il permesso di lettura agli URI inoltrati.
            it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // The read grant covers URIs placed in clipData, so every shared URI is added as a
            // clip item: the first through newUri, the rest through addItem.
            val clip = ClipData.newUri(contentResolver, "shared", uris[0])
            for (i in 1 until uris.size) clip.addItem(ClipData.Item(uris[i]))
            it.clipData = clip
        }
        // finish() removes this transient screen, so Back from ChatActivity does not return to the
        // picker.
        startActivity(it); finish()
    }
}
