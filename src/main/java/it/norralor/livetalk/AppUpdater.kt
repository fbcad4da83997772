/*
 * Downloads an APK from a fixed URL into the app cache and hands it to the system package
 * installer. update runs on the main thread and returns early if a download is already running. If
 * the app may not request installs, it offers a dialog that opens the unknown-sources settings and
 * starts nothing. Otherwise it shows a non-cancelable progress dialog and starts a worker thread
 * running download. download streams the body to a file and posts progress to the main looper. It
 * then dismisses the dialog and calls install, or shows a toast on failure. The busy flag is
 * shared across threads.
 */
package it.norralor.livetalk

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Aggiornamento dell'app "a tocco", senza passare dal Play Store:
 * scarica l'APK e lo passa all'installatore di sistema, che chiede conferma
 * all'utente.
 */
object AppUpdater {

    private const val APK_URL = "https://updates.example/livetalk.apk"

    /**
     * Set to true on the main thread in update and cleared in download's finally on the worker
     * thread, so it stays true for the whole transfer.
     */
    @Volatile private var busy = false
    private val main = Handler(Looper.getMainLooper())

    /** Scarica l'ultima build e la passa all'installatore di sistema. */
    fun update(act: Activity) {
        if (busy) return
        // Without this permission nothing is downloaded; the user grants it in settings and must
        // tap again to reach the download.
        if (!act.packageManager.canRequestPackageInstalls()) {
            // Primo uso: serve l'abilitazione una-tantum per le fonti sconosciute.
            AlertDialog.Builder(act)
                .setTitle("Consenti l'aggiornamento")
                .setMessage("Per aggiornare LiveTalk con un tocco (senza Play Store), Android " +
                    "chiede di autorizzare una volta l'installazione delle app da LiveTalk. Dopo " +
                    "averlo fatto, torna qui e tocca di nuovo «Aggiorna».")
                .setPositiveButton("Apri impostazioni") { _, _ ->
                    runCatching {
                        // runCatching drops any failure to open the settings screen, so the dialog
                        // just closes.
                        act.startActivity(
                            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + act.packageName))
                        )
                    }
                }
                .setNegativeButton("Annulla", null)
                .show()
            return
        }

        busy = true
        // Progress runs 0..100 as a percentage; the padding is 16dp in pixels, so at density 2.5
        // it is 40px.
        val bar = ProgressBar(act, null, android.R.attr.progressBarStyleHorizontal).apply {
            isIndeterminate = false
            max = 100
            val pad = (16 * act.resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, pad)
        }
        val dlg = AlertDialog.Builder(act)
            .setTitle("Scarico l'aggiornamento…")
            .setView(bar)
            .setCancelable(false)
            .create()
        dlg.show()

        // The network read must stay off the main thread; every UI change in download is posted
        // back through main.
        Thread { download(act, dlg, bar) }.start()
    }

    private fun download(act: Activity, dlg: AlertDialog, bar: ProgressBar) {
        // The path is fixed, so each download overwrites the previous APK.
        val dir = File(act.cacheDir, "update").apply { mkdirs() }
        val out = File(dir, "livetalk.apk")
        var conn: HttpURLConnection? = null
        try {
            conn = URL(APK_URL).openConnection() as HttpURLConnection
            conn.connectTimeout = 15000
            conn.readTimeout = 30000
            conn.instanceFollowRedirects = true
            conn.connect()
            // Any status other than 200 is thrown into the catch, which dismisses the dialog and
            // shows the code in a toast.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) throw RuntimeException("HTTP ${conn.responseCode}")
            // This is -1 when the server sends no length, which selects the indeterminate branch
            // below.
            val total = conn.contentLengthLong
            conn.inputStream.use { input ->
                FileOutputStream(out).use { output ->
                    val buf = ByteArray(65536)
                    var done = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        output.write(buf, 0, n)
                        done += n
                        if (total > 0) {
                            // The multiply is done in Long, so large sizes cannot overflow;
                            // 3,000,000 of 12,000,000 bytes gives 25.
                            val pct = (done * 100 / total).toInt()
                            // One runnable is posted per chunk read, and the bar is touched only
                            // on the main thread.
                            main.post { bar.progress = pct }
                        } else {
                            main.post { bar.isIndeterminate = true }
                        }
                    }
                }
            }
            // This is reached only after the stream is read completely; a failure skips it and
            // goes to the catch, which disconnects too.
            conn.disconnect()
            main.post {
                runCatching { dlg.dismiss() }
                install(act, out)
            }
        } catch (e: Exception) {
            conn?.disconnect()
            main.post {
                runCatching { dlg.dismiss() }
                Toast.makeText(act, "Aggiornamento non riuscito: ${e.message}", Toast.LENGTH_LONG).show()
            }
        } finally {
            // This runs before the posted runnables, so a new update can start while the dialog is
            // still closing.
            busy = false
        }
    }

    /** Consegna l'APK all'installatore di sistema tramite FileProvider. */
    private fun install(act: Activity, apk: File) {
        runCatching {
            // The authority must match a FileProvider declared with that name, or getUriForFile
            // throws and the toast below shows the error.
            val uri = FileProvider.getUriForFile(act, act.packageName + ".fileprovider", apk)
            // The read-URI grant lets the installer open the content URI, and the file itself
            // stays private.
            act.startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            )
        }.onFailure {
            Toast.makeText(act, "Impossibile avviare l'installazione: ${it.message}", Toast.LENGTH_LONG).show()
        }
    }
}
