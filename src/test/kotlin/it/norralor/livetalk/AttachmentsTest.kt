package it.norralor.livetalk

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import java.io.ByteArrayOutputStream
import java.io.File
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** File che un'altra app condivide o che l'utente sceglie (content://test.files/nome). */
class TestFiles : ContentProvider() {
    companion object {
        /**
         * Shared across every test in the JVM and never cleared, and re-adding a name overwrites
         * its entry. The third value is the size reported by query, which may differ from the real
         * byte count, so size limits can be tested without large arrays.
         */
        val files = mutableMapOf<String, Triple<ByteArray, String, Long>>()   // nome -> byte, mime, dimensione dichiarata
        /**
         * The returned URI's last path segment is the map key, and it is the only part looked up
         * by getType, query and openFile.
         */
        fun add(name: String, bytes: ByteArray, mime: String, size: Long = bytes.size.toLong()): Uri {
            files[name] = Triple(bytes, mime, size)
            return Uri.parse("content://test.files/$name")
        }
    }
    override fun onCreate() = true
    override fun getType(uri: Uri) = files[uri.lastPathSegment]?.second
    /**
     * Reports the declared size, not the byte count. For example, enorme.bin declares 60 × 1024 ×
     * 1024 = 62,914,560 bytes with an empty body. An unknown name throws through the !!.
     */
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE))
            .apply { addRow(arrayOf(uri.lastPathSegment, files[uri.lastPathSegment]!!.third)) }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // A file descriptor needs a real file, so each open copies the bytes to share-<name> in
        // the cache dir, overwriting any earlier copy.
        val f = File(context!!.cacheDir, "share-" + uri.lastPathSegment).apply { writeBytes(files[uri.lastPathSegment]!!.first) }
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY)
    }
    override fun insert(uri: Uri, v: ContentValues?): Uri? = null
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class AttachmentsTest : ServerTest() {
    private lateinit var ctl: ActivityController<ChatActivity>
    private val chat get() = ctl.get()
    private lateinit var bob: Peer
    private lateinit var conv: String

    @Before fun pair() {
        Robolectric.setupContentProvider(TestFiles::class.java, "test.files")
        bob = peer("bob"); conv = befriend(peer("alice"), bob)
    }

    /**
     * Logs in as alice only when not already logged in, so shareIntoConversation can log in first
     * and still reuse this with the forwarded intent.
     */
    private fun open(intent: Intent = Intent().putExtra("conv", conv)) {
        if (!Chat.loggedIn()) appLogin("alice")
        ctl = Robolectric.buildActivity(ChatActivity::class.java, intent).setup()
    }
    /**
     * Simulates the system picker: the attach button must start ACTION_GET_CONTENT, and the chosen
     * URI comes back as the result data with RESULT_OK.
     */
    private fun pick(uri: Uri) {
        chat.findViewById<View>(R.id.attach_btn).performClick()
        val req = shadowOf(chat).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, req.intent.action)
        shadowOf(chat).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(uri))
    }
    /**
     * Downloads with bob's token, so it proves the recipient, not only the sender, can read the
     * attachment.
     */
    private fun fetch(id: Long) = OkHttpClient().newCall(Request.Builder()
        .url("${server.url}/api/attachment/$id?token=${bob.token}").build()).execute().body!!.bytes()
    private fun list() = rows(chat.findViewById<RecyclerView>(R.id.messages))

    @Test fun pickedFileIsUploadedAndSent() {
        open()
        // The oversized entry is rejected from its declared size alone, before any bytes are read;
        // the 50 MB limit appears in the toast text.
        pick(TestFiles.add("enorme.bin", ByteArray(0), "application/octet-stream", 60L * 1024 * 1024))
        waitFor { ShadowToast.getTextOfLatestToast() == "File troppo grande (max 50 MB)" }
        // A repeating 0–250 pattern rather than a constant, so a truncated or shifted upload fails
        // the byte comparison below.
        val bytes = ByteArray(1500) { (it % 251).toByte() }
        pick(TestFiles.add("nota.txt", bytes, "text/plain"))
        waitFor { chat.findViewById<View>(R.id.attach_pending).visibility == View.VISIBLE }
        assertEquals("📎 nota.txt", chat.findViewById<android.widget.TextView>(R.id.attach_pending_label).text.toString())
        chat.findViewById<View>(R.id.send_btn).performClick()
        val att = bob.await("msg").getJSONObject("att")
        assertEquals("nota.txt", att.getString("name"))
        assertEquals(1500, att.getInt("size"))
        assertArrayEquals(bytes, fetch(att.getLong("id")))
        assertEquals(View.GONE, chat.findViewById<View>(R.id.attach_pending).visibility)
        waitFor { list().any { it.findViewById<View>(R.id.attach_file)?.visibility == View.VISIBLE } }
        val row = list().first { it.findViewById<View>(R.id.attach_file)?.visibility == View.VISIBLE }
        assertEquals("nota.txt", row.text(R.id.attach_name))
        // 1500 bytes is about 1.46 KB, yet the label reads 2 KB, so the size text does not
        // truncate.
        assertEquals("2 KB", row.text(R.id.attach_size))
        row.findViewById<View>(R.id.attach_file).performClick()
        val view = shadowOf(chat).nextStartedActivity
        // Tapping the file row must open an activity whose data is the app's attachment URL for
        // that id.
        assertEquals(Chat.attachmentUrl(att.getLong("id")), view.dataString)
    }

    @Test fun imageIsShownInBubble() {
        open()
        val png = ByteArrayOutputStream().also {
            // Encodes a real 40×30 PNG so the bubble can decode it, and the wait below passes only
            // once attach_img holds a drawable.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        pick(TestFiles.add("foto.png", png, "image/png"))
        waitFor { chat.findViewById<View>(R.id.attach_pending).visibility == View.VISIBLE }
        chat.findViewById<View>(R.id.send_btn).performClick()
        waitFor { list().any { it.findViewById<ImageView>(R.id.attach_img)?.drawable != null } }
        assertEquals("image/png", bob.await("msg").getJSONObject("att").getString("mime"))
    }

    @Test fun voiceMessageIsRecordedAndSent() {
        // Recording needs RECORD_AUDIO granted up front. The mic button toggles, showing ⏹ while
        // recording and sending on the second tap.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        open()
        chat.findViewById<View>(R.id.mic_btn).performClick()
        assertEquals("⏹", chat.findViewById<android.widget.TextView>(R.id.mic_btn).text.toString())
        Thread.sleep(1100)
        chat.findViewById<View>(R.id.mic_btn).performClick()
        val att = bob.await("msg").getJSONObject("att")
        assertEquals("audio/mp4", att.getString("mime"))
        val secs = att.getInt("duration")
        // Accepts 2 or 3 seconds, and the size label must end in 0:0 plus that number, e.g. 0:02.
        assertTrue(secs in 2..3)
        waitFor { list().any { it.findViewById<View>(R.id.attach_file)?.visibility == View.VISIBLE } }
        val row = list().first { it.findViewById<View>(R.id.attach_file)?.visibility == View.VISIBLE }
        assertEquals("🎤", row.text(R.id.attach_icon))
        assertTrue(row.text(R.id.attach_size).endsWith("0:0$secs"))
        // Trascrizione: il server risponde con un avviso.
        row.performLongClick(); dialog().pick("Trascrivi")
        waitFor { ShadowToast.getTextOfLatestToast()?.contains("Nessun motore vocale") == true }
    }

    @Test fun shareIntoConversation() {
        appLogin("alice")
        // Waits for the contact list so the share screen's dialog can offer bob.
        waitFor { Chat.users.isNotEmpty() }
        val uri = TestFiles.add("doc.pdf", ByteArray(10) { 7 }, "application/pdf")
        val share = Robolectric.buildActivity(ShareActivity::class.java, Intent(Intent.ACTION_SEND)
            .putExtra(Intent.EXTRA_TEXT, "guarda qui").putExtra(Intent.EXTRA_STREAM, uri)).setup().get()
        // Choosing bob forwards to ChatActivity. Opening that intent must prefill the shared text
        // and send the stream as an attachment with no send tap.
        dialog().pick("bob")
        val fwd = shadowOf(share).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, fwd.component!!.className)
        open(fwd)
        assertEquals("guarda qui", chat.findViewById<EditText>(R.id.input).text.toString())
        assertEquals("doc.pdf", bob.await("msg").getJSONObject("att").getString("name"))
    }

    @Test fun shareWithNothingOrLoggedOut() {
        // With no login, the share screen stops at the login toast. Once logged in, the same empty
        // intent gives the nothing-to-share toast and finishes the activity.
        Robolectric.buildActivity(ShareActivity::class.java, Intent(Intent.ACTION_SEND)).setup()
        assertEquals("Accedi a LiveTalk prima di condividere", ShadowToast.getTextOfLatestToast())
        appLogin("alice")
        val a = Robolectric.buildActivity(ShareActivity::class.java, Intent(Intent.ACTION_SEND)).setup().get()
        assertEquals("Niente da condividere", ShadowToast.getTextOfLatestToast())
        assertTrue(a.isFinishing)
        assertNotNull(a)
    }
}
