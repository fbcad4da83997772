/*
 * Shows and edits the shared tasks of one conversation, chosen by the "conv" extra. In onResume it
 * becomes Chat.listener and Chat.visibleTasksConv, marks the tasks seen and requests the full
 * list. onTasks replaces the local list, onTask inserts or replaces one task by id, and
 * onTaskDeleted removes one; each ends with refresh(). User actions in editTask and TaskAdapter
 * only call Chat, so the local list changes only when these callbacks arrive.
 */
package it.norralor.livetalk

import android.app.DatePickerDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/** Attività condivise di una conversazione: elenco, aggiunta, modifica, completamento. */
class TasksActivity : AppCompatActivity(), Chat.Listener {

    private lateinit var conv: String
    /**
     * Local copy of the tasks, filled only by the Chat callbacks.
     */
    private val tasks = mutableListOf<JSONObject>()
    private val adapter = TaskAdapter()
    private val dueFmt = SimpleDateFormat("d MMM yyyy", Locale.ITALIAN)

    // Ricorrenza: valore inviato -> etichetta.
    private val RECUR = listOf("" to "Nessuna", "daily" to "Ogni giorno", "weekly" to "Ogni settimana", "monthly" to "Ogni mese")

    override fun attachBaseContext(newBase: Context) { super.attachBaseContext(FontScale.wrap(newBase)) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Chat.init(this)
        conv = intent.getStringExtra("conv") ?: ""
        setContentView(R.layout.activity_tasks)
        findViewById<View>(R.id.back_btn).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tasks_title).text = "Attività"
        findViewById<TextView>(R.id.tasks_sub).text = Chat.convName(conv)
        val list = findViewById<RecyclerView>(R.id.tasks_list)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        findViewById<View>(R.id.tasks_add).setOnClickListener { editTask(null) }
    }

    override fun onResume() {
        super.onResume()
        Chat.visibleTasksConv = conv
        Chat.listener = this
        Chat.connect()
        // The tasks are marked seen before the list is requested, on every resume.
        Chat.tasksSeen(conv)
        Chat.requestTasks(conv)
    }
    override fun onPause() {
        super.onPause()
        if (Chat.visibleTasksConv == conv) Chat.visibleTasksConv = null
        // Both values are released only if this screen still holds them.
        if (Chat.listener === this) Chat.listener = null
    }

    /**
     * After a reconnect the tasks are marked seen again and the whole list is fetched.
     */
    override fun onConnection(connected: Boolean) { if (connected) { Chat.tasksSeen(conv); Chat.requestTasks(conv) } }
    override fun onTasks(conv: String, tasks: JSONArray) {
        if (conv != this.conv) return
        this.tasks.clear()
        for (i in 0 until tasks.length()) this.tasks.add(tasks.getJSONObject(i))
        refresh()
    }
    override fun onTask(conv: String, task: JSONObject) {
        if (conv != this.conv) return
        val i = tasks.indexOfFirst { it.optLong("id") == task.optLong("id") }
        // Upsert by id: an existing task is replaced where it stands, a new one goes to the end.
        if (i >= 0) tasks[i] = task else tasks.add(task)
        refresh()
    }
    override fun onTaskDeleted(conv: String, id: Long) {
        if (conv != this.conv) return
        tasks.removeAll { it.optLong("id") == id }
        refresh()
    }

    private fun refresh() {
        adapter.notifyDataSetChanged()
        // The empty-state view is shown only when no task is loaded.
        findViewById<View>(R.id.tasks_empty).visibility = if (tasks.isEmpty()) View.VISIBLE else View.GONE
    }

    /** Dialogo di aggiunta (t == null) o modifica. Un titolo vuoto non salva nulla. */
    private fun editTask(t: JSONObject?) {
        val v = layoutInflater.inflate(R.layout.dialog_task, null)
        val title = v.findViewById<EditText>(R.id.tf_title)
        val descr = v.findViewById<EditText>(R.id.tf_descr)
        val dueTv = v.findViewById<TextView>(R.id.tf_due)
        val recur = v.findViewById<Spinner>(R.id.tf_recur)
        recur.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, RECUR.map { it.second })
        // Null when the task is new, has no "due" key or holds JSON null; otherwise epoch
        // milliseconds.
        var due: Long? = t?.takeIf { it.has("due") && !it.isNull("due") }?.optLong("due")
        fun showDue() { dueTv.text = due?.let { dueFmt.format(Date(it)) } ?: "Nessuna scadenza" }
        title.setText(t?.optString("title") ?: "")
        descr.setText(t?.optString("descr") ?: "")
        // For a new task the compared value is null, which matches no entry; for a task without
        // "recur", optString gives the empty string. Either way the spinner ends on index 0,
        // "Nessuna".
        recur.setSelection(RECUR.indexOfFirst { it.first == t?.optString("recur") }.coerceAtLeast(0))
        showDue()
        dueTv.setOnClickListener {
            // The picker opens on the current due day, or on today when there is none.
            val c = Calendar.getInstance().apply { due?.let { timeInMillis = it } }
            DatePickerDialog(this, { _, y, m, d ->
                due = Calendar.getInstance().apply { clear(); set(y, m, d, 23, 59) }.timeInMillis; showDue()
            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show()
        }
        // Clearing removes the due date entirely; it is sent as null.
        v.findViewById<View>(R.id.tf_due_clear).setOnClickListener { due = null; showDue() }
        AlertDialog.Builder(this).setTitle(if (t == null) "Nuova attività" else "Modifica attività").setView(v)
            .setPositiveButton("Salva") { _, _ ->
                val ti = title.text.toString().trim()
                // With an empty title the dialog still closes, but nothing is sent.
                if (ti.isEmpty()) return@setPositiveButton
                val r = RECUR[recur.selectedItemPosition].first
                // A null t means a new task; otherwise the existing id is updated with every
                // field, including an unchanged due date.
                if (t == null) Chat.addTask(conv, ti, descr.text.toString().trim(), due, r)
                else Chat.updateTask(conv, t.optLong("id"), ti, descr.text.toString().trim(), due, r)
            }
            .setNegativeButton("Annulla", null).show()
    }

    private inner class TaskAdapter : RecyclerView.Adapter<TaskAdapter.VH>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_task, parent, false))
        override fun getItemCount() = tasks.size
        override fun onBindViewHolder(h: VH, pos: Int) {
            val t = tasks[pos]
            val id = t.optLong("id")
            val done = t.optBoolean("done")
            // The old listener is detached first, so setting isChecked on a recycled row does not
            // send setTaskDone.
            h.check.setOnCheckedChangeListener(null)
            h.check.isChecked = done
            // Only Chat is told; the checkbox state is corrected when the updated task comes back
            // in onTask.
            h.check.setOnCheckedChangeListener { _, on -> Chat.setTaskDone(conv, id, on) }
            h.title.text = t.optString("title")
            h.descr.text = t.optString("descr")
            h.descr.visibility = if (t.optString("descr").isEmpty()) View.GONE else View.VISIBLE
            // A missing or null due date counts as 0, which hides the due line.
            val due = if (t.has("due") && !t.isNull("due")) t.optLong("due") else 0L
            h.due.visibility = if (due > 0) View.VISIBLE else View.GONE
            h.due.text = if (due > 0) "Scadenza: " + dueFmt.format(Date(due)) else ""
            // The overdue colour applies only when the due time is in the past and the task is not
            // done.
            h.due.setTextColor(ContextCompat.getColor(this@TasksActivity,
                if (due > 0 && !done && due < System.currentTimeMillis()) R.color.overdue else R.color.muted))
            // Only known, non-empty recurrence values get a label; an unknown value hides it.
            val recur = RECUR.firstOrNull { it.first == t.optString("recur") && it.first.isNotEmpty() }
            h.recur.visibility = if (recur == null) View.GONE else View.VISIBLE
            h.recur.text = recur?.let { "🔁 " + it.second } ?: ""
            h.meta.text = "di " + t.optString("by")
            h.edit.setOnClickListener { editTask(t) }
            // Deleting asks for confirmation, quoting the task title.
            h.delete.setOnClickListener {
                AlertDialog.Builder(this@TasksActivity).setMessage("Eliminare «${t.optString("title")}»?")
                    .setPositiveButton("Elimina") { _, _ -> Chat.deleteTask(conv, id) }
                    .setNegativeButton("Annulla", null).show()
            }
        }
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val check: CheckBox = v.findViewById(R.id.task_check)
            val title: TextView = v.findViewById(R.id.task_title)
            val descr: TextView = v.findViewById(R.id.task_descr)
            val due: TextView = v.findViewById(R.id.task_due)
            val recur: TextView = v.findViewById(R.id.task_recur)
            val meta: TextView = v.findViewById(R.id.task_meta)
            val edit: View = v.findViewById(R.id.task_edit)
            val delete: View = v.findViewById(R.id.task_delete)
        }
    }
}
