/*
 * Searches the messages of one conversation, with a 250 ms debounce, and lists the hits. Tapping a
 * hit closes the screen and returns RESULT_OK with the message id in the "jump_id" extra. Each
 * text change trims the query and cancels the pending search. An empty query clears the list;
 * otherwise Chat.search is scheduled for the conversation named in the "conv" extra. Results
 * arrive through the Chat.Listener callback, which this activity registers only between onResume
 * and onPause. Replies for another conversation or an older query are dropped. The adapter reads
 * the shared results list and query, and highlights every match in each message text.
 */
package it.norralor.livetalk

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/** Ricerca nei messaggi della conversazione via Chat.search;
 *  il tap su un risultato chiude restituendo l'id del messaggio trovato. */
class SearchActivity : AppCompatActivity(), Chat.Listener {

    /**
     * Empty string when the launching intent has no "conv" extra.
     */
    private lateinit var conv: String
    private val adapter = SearchAdapter()
    private val results = mutableListOf<JSONObject>()
    private lateinit var list: RecyclerView
    private lateinit var input: EditText
    /**
     * Trimmed text of the latest input. onSearchResults compares each reply against it, so only
     * the newest query's results are shown.
     */
    private var query = ""
    /**
     * Day/month and time with no year, e.g. 5/03 14:07.
     */
    private val whenFmt = SimpleDateFormat("d/MM HH:mm", Locale.ITALIAN)

    /**
     * Main-thread handler that delays each search. pending keeps the last posted Runnable so the
     * next keystroke can cancel it.
     */
    private val debounce = Handler(Looper.getMainLooper())
    private var pending: Runnable? = null

    override fun attachBaseContext(newBase: Context) { super.attachBaseContext(FontScale.wrap(newBase)) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Chat.init(this)
        conv = intent.getStringExtra("conv") ?: ""
        setContentView(R.layout.activity_search)

        findViewById<View>(R.id.back_btn).setOnClickListener { finish() }

        list = findViewById(R.id.search_list)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter

        input = findViewById(R.id.search_input)
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { scheduleSearch(s?.toString() ?: "") }
        })
        input.requestFocus()
    }

    override fun onResume() { super.onResume(); Chat.listener = this; Chat.connect() }
    /**
     * Clears the listener only while it is still this activity, leaving any other registered
     * listener in place.
     */
    override fun onPause() { super.onPause(); if (Chat.listener === this) Chat.listener = null }

    /**
     * Example: typing "ci" and then "cia" within 250 ms removes the first Runnable, so only
     * Chat.search(conv, "cia") runs. An empty query never reaches Chat.search.
     */
    private fun scheduleSearch(text: String) {
        query = text.trim()
        pending?.let { debounce.removeCallbacks(it) }
        if (query.isEmpty()) {
            results.clear(); adapter.notifyDataSetChanged(); showEmpty(null)
            findViewById<TextView>(R.id.search_count).text = ""
            return
        }
        // The ellipsis stays until a matching reply replaces it with the count.
        findViewById<TextView>(R.id.search_count).text = "…"
        val r = Runnable { Chat.search(conv, query) }
        pending = r; debounce.postDelayed(r, 250)
    }

    override fun onSearchResults(conv: String, q: String, messages: JSONArray) {
        // A late reply, e.g. for "ci" arriving after the input became "cia", is ignored here.
        if (conv != this.conv || q != query) return
        results.clear()
        for (i in 0 until messages.length()) results.add(messages.getJSONObject(i))
        adapter.notifyDataSetChanged()
        val n = results.size
        // A count of 100 or more is shown as "100+". The list still shows every returned message.
        findViewById<TextView>(R.id.search_count).text = if (n >= 100) "100+" else n.toString()
        showEmpty(if (n == 0) "Nessun risultato per «$q»" else null)
    }

    /**
     * null hides the message and shows the list; a non-null text replaces the list with that
     * message.
     */
    private fun showEmpty(msg: String?) {
        findViewById<TextView>(R.id.search_empty).apply {
            text = msg ?: ""; visibility = if (msg == null) View.GONE else View.VISIBLE
        }
        list.visibility = if (msg == null) View.VISIBLE else View.GONE
    }

    /** Evidenzia le occorrenze della query nel testo del risultato (case-insensitive, tutte). */
    private fun highlight(text: String, q: String): CharSequence {
        if (q.isEmpty()) return text
        val sp = SpannableString(text)
        // Matching ignores case character by character on the original text, so the indexes stay
        // those of the text even where a lowercase form has a different length.
        var i = text.indexOf(q, ignoreCase = true)
        while (i >= 0) {
            sp.setSpan(BackgroundColorSpan(0xFFF0A500.toInt()), i, i + q.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            sp.setSpan(ForegroundColorSpan(Color.BLACK), i, i + q.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            // The next search starts after the end of the current match, so overlapping matches
            // are skipped: "aa" in "aaa" marks only the first two characters.
            i = text.indexOf(q, i + q.length, ignoreCase = true)
        }
        return sp
    }

    private inner class SearchAdapter : RecyclerView.Adapter<SearchAdapter.VH>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_search, parent, false))
        override fun getItemCount() = results.size
        override fun onBindViewHolder(h: VH, pos: Int) {
            val m = results[pos]
            val sender = m.optString("sender")
            // The user's own messages are labelled "Tu" instead of the sender name.
            h.who.text = if (sender == Chat.me) "Tu" else sender
            // ts is read as milliseconds since the epoch. A missing ts gives 0.
            h.whenTv.text = whenFmt.format(Date(m.optLong("ts")))
            val att = m.optJSONObject("att")
            // The attachment label falls back to "allegato" when the name is absent.
            if (att != null) { h.att.visibility = View.VISIBLE; h.att.text = "📎 " + att.optString("name", "allegato") }
            else h.att.visibility = View.GONE
            val t = m.optString("text", "")
            // Visibility is set on every bind, so a recycled row never keeps a text view from a
            // previous result. Messages with only an attachment show just the attachment line.
            h.text.visibility = if (t.isEmpty()) View.GONE else View.VISIBLE
            if (t.isNotEmpty()) h.text.text = highlight(t, query)

            h.itemView.setOnClickListener {
                // Restituisce l'id del messaggio trovato e chiude.
                setResult(RESULT_OK, Intent().putExtra("jump_id", m.optLong("id")))
                finish()
            }
        }
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val who: TextView = v.findViewById(R.id.sr_who)
            val whenTv: TextView = v.findViewById(R.id.sr_when)
            val att: TextView = v.findViewById(R.id.sr_att)
            val text: TextView = v.findViewById(R.id.sr_text)
        }
    }
}
