/*
 * Tests the shared task list against the stub server, with the app logged in as alice and bob
 * acting as a second user over a raw WebSocket. Bob's commands must show up as rows in
 * TasksActivity, and the app's clicks must reach bob as events he awaits. Chat is a process-wide
 * singleton that ServerTest resets before each test, and its taskUnseen set links the badge, the
 * notification and the tasks screen.
 */
package it.norralor.livetalk

import android.app.DatePickerDialog
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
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
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TasksTest : ServerTest() {
    /**
     * list() and row() read this field, so each test must build TasksActivity before calling them.
     */
    private lateinit var tasks: TasksActivity

    private fun list() = rows(tasks.findViewById<RecyclerView>(R.id.tasks_list))
    /**
     * first throws when no row has the title. Inside waitFor that counts as "not yet", but
     * anywhere else it fails the test.
     */
    private fun row(title: String) = list().first { it.text(R.id.task_title) == title }

    @Test fun sharedTasksBetweenTwoUsers() {
        val bob = peer("bob"); val conv = befriend(peer("alice"), bob)
        // The due value is milliseconds since the epoch, so 1000 is long past, and the row is
        // expected in the overdue colour.
        bob.send(JSONObject().put("type", "task_add").put("conv", conv).put("title", "Bollette").put("due", 1000L))
        // The server echoes every task event to all members, including the sender. Consuming it
        // here keeps it from matching a later await.
        bob.await("task")
        appLogin("alice")
        tasks = Robolectric.buildActivity(TasksActivity::class.java, Intent().putExtra("conv", conv)).setup().get()
        assertEquals("bob", tasks.findViewById<TextView>(R.id.tasks_sub).text.toString())
        waitFor { list().size == 1 }
        val overdue = ContextCompat.getColor(tasks, R.color.overdue)
        assertEquals(overdue, row("Bollette").findViewById<TextView>(R.id.task_due).currentTextColor)
        assertEquals("di bob", row("Bollette").text(R.id.task_meta))

        // Nuova attività con scadenza scelta dal calendario.
        tasks.findViewById<View>(R.id.tasks_add).performClick()
        val d = dialog()
        d.findViewById<EditText>(R.id.tf_title)!!.setText("Spesa")
        d.findViewById<View>(R.id.tf_due)!!.performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // The month is zero-based, so 0 is January, which gives the "15 gen 2040" label checked
        // below.
        picker.updateDate(2040, 0, 15)
        // The idle lets the main looper run the date-set callback before tf_due is read.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle(50)
        assertEquals("15 gen 2040", d.findViewById<TextView>(R.id.tf_due)!!.text.toString())
        d.ok()
        val added = bob.await("task") { it.getString("act") == "add" }.getJSONObject("task")
        assertEquals("Spesa", added.getString("title"))
        // A due date in 2040 is later than now, so the row must not use the overdue colour.
        assertTrue(added.getLong("due") > System.currentTimeMillis())
        waitFor { list().size == 2 }
        assertFalse(row("Spesa").findViewById<TextView>(R.id.task_due).currentTextColor == overdue)

        // Bob la completa, Alice la vede completata.
        bob.send(JSONObject().put("type", "task_done").put("conv", conv).put("id", added.getLong("id")).put("done", true))
        waitFor { row("Spesa").findViewById<CheckBox>(R.id.task_check).isChecked }

        row("Spesa").findViewById<View>(R.id.task_edit).performClick()
        // dialog() returns the latest dialog both times, which here is the same edit dialog.
        dialog().findViewById<EditText>(R.id.tf_title)!!.setText("Spesa grande"); dialog().ok()
        assertEquals("Spesa grande", bob.await("task") { it.getString("act") == "update" }.getJSONObject("task").getString("title"))
        waitFor { list().any { it.text(R.id.task_title) == "Spesa grande" } }

        row("Bollette").findViewById<CheckBox>(R.id.task_check).performClick()
        // The "done" echo of bob's own change was already discarded by the await for "update". So
        // this event can only come from the checkbox click.
        assertEquals("done", bob.await("task").getString("act"))

        row("Spesa grande").findViewById<View>(R.id.task_delete).performClick()
        // Deleting asks for confirmation first, and only ok sends task_del.
        dialog().ok()
        assertEquals("Spesa grande", bob.await("task_del").getString("title"))
        waitFor { list().size == 1 }

        // Un titolo vuoto non aggiunge nulla.
        tasks.findViewById<View>(R.id.tasks_add).performClick()
        dialog().ok()
        // This gives a wrongly sent add time to reach the server before bob asks for the list. One
        // task means only Bollette remains.
        idle(300)
        bob.send(JSONObject().put("type", "task_list").put("conv", conv))
        assertEquals(1, bob.await("tasks").getJSONArray("tasks").length())
    }

    @Test fun othersChangeSetsBadgeAndNotificationUntilOpened() {
        val bob = peer("bob"); val conv = befriend(peer("alice"), bob)
        appLogin("alice")
        // ChatActivity is open instead of the tasks screen, so bob's add should mark the
        // conversation as unseen.
        val chat = Robolectric.buildActivity(ChatActivity::class.java, Intent().putExtra("conv", conv)).setup().get()
        bob.send(JSONObject().put("type", "task_add").put("conv", conv).put("title", "Regalo"))
        waitFor { conv in Chat.taskUnseen }
        val nm = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
        // single fails on zero or several notifications.
        val n = nm.allNotifications.single()
        assertEquals("📋 Nuova attività: Regalo", n.extras.getCharSequence("android.text").toString())
        // savedIntent is the Intent a tap on the notification would start. It is reused below to
        // open TasksActivity the same way.
        val open = shadowOf(n.contentIntent).savedIntent
        assertEquals(TasksActivity::class.java.name, open.component!!.className)
        waitFor { chat.findViewById<View>(R.id.task_badge).visibility == View.VISIBLE }
        chat.findViewById<View>(R.id.tasks_btn).performClick()
        // Robolectric only records the started Intent and does not launch it, so the test checks
        // its conv extra.
        val fromChat = shadowOf(chat).nextStartedActivity
        assertEquals(conv, fromChat.getStringExtra("conv"))
        // Opening the screen from the notification intent should clear both the unseen mark and
        // the notification.
        tasks = Robolectric.buildActivity(TasksActivity::class.java, open).setup().get()
        assertTrue(Chat.taskUnseen.isEmpty())
        assertTrue(nm.allNotifications.isEmpty())
        // Mentre la schermata è aperta le modifiche altrui non accendono il badge.
        bob.send(JSONObject().put("type", "task_add").put("conv", conv).put("title", "Torta"))
        // Two rows means Regalo and Torta have both arrived.
        waitFor { list().size == 2 }
        assertTrue(Chat.taskUnseen.isEmpty())
    }
}
