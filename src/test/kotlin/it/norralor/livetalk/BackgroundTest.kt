/*
 * Checks the app's behaviour away from the chat screens: ChatService keeping the socket alive and
 * reconnecting, restarts at boot, message notifications and their cleanup, and the in-app update
 * download. watch() records connection transitions and incoming texts through Chat.listener. The
 * update tests send https requests for updates.example to a local MockWebServer through a JVM-wide
 * URL handler installed once in the companion object. They also restart the stub server with a
 * chosen latest_android before logging in.
 */
package it.norralor.livetalk

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.provider.Settings
import android.view.View
import androidx.core.app.NotificationCompat
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowToast
import stubs.server.StubServer

@RunWith(RobolectricTestRunner::class)
class BackgroundTest : ServerTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private val nm get() = app.getSystemService(NotificationManager::class.java)

    /** Registra le transizioni di connessione che vedrebbe una schermata. */
    private val seen = mutableListOf<Boolean>()
    /**
     * Text of every message delivered to the listener; used to prove a message arrives once after
     * several reconnects.
     */
    private val texts = mutableListOf<String>()
    /**
     * Replaces Chat.listener, so seen holds only the transitions after this call; it is called
     * once the service is connected.
     */
    private fun watch() { Chat.listener = object : Chat.Listener {
        override fun onConnection(connected: Boolean) { seen.add(connected) }
        override fun onMessage(m: JSONObject) { texts.add(m.optString("text")) }
    } }

    @Test fun serviceKeepsChatConnectedAndReconnects() {
        // Alice's test peer is closed so the app holds her only socket, which socketCount relies
        // on later.
        val alice = peer("alice"); val bob = peer("bob"); val conv = befriend(alice, bob); alice.close()
        Chat.login(server.url, "alice", "alice1") {}
        waitFor { Chat.loggedIn() }
        // Starting the service posts the foreground notification with id 1, whose title is checked
        // next.
        val ctl = Robolectric.buildService(ChatService::class.java).create().startCommand(0, 1)
        assertEquals("LiveTalk attivo", shadowOf(nm).getNotification(1).extras.getString("android.title"))
        waitFor { Chat.connected }
        watch()
        // Il server chiude la connessione: nuovo tentativo dopo 1 s.
        server.drop("alice")
        waitFor { !Chat.connected }
        waitFor { later(500); Chat.connected }
        // Collegamento muto: il ping non ha risposta entro 8 s, si forza un reconnect.
        server.stalled = true
        // 8_100 lands just past the 8 s ping deadline named above, so the unanswered ping forces
        // the reconnect.
        later(20_000); later(8_100)
        server.stalled = false
        // By now there must be at least two reconnections: one after the drop and one after the
        // stall.
        waitFor { later(500); Chat.connected && seen.count { it } >= 2 }
        // Cambio di rete: reconnect subito.
        val opens = seen.count { it }
        // Fires onAvailable on every registered connectivity callback, as a network change would.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        waitFor { later(500); Chat.connected && seen.count { it } > opens }
        // Il vecchio socket chiuso non fa ripartire un altro reconnect: un solo socket, messaggi una volta.
        later(2_000)
        waitFor { server.socketCount("alice") == 1 }
        bob.send(JSONObject().put("type", "msg").put("conv", conv).put("text", "una volta"))
        // idle(300) leaves time for a duplicate delivery from a second socket before the count.
        waitFor { "una volta" in texts }; idle(300)
        assertEquals(1, texts.count { it == "una volta" })
        // Task rimosso: riavvio programmato.
        ctl.get().onTaskRemoved(null)
        // The scheduled alarm's pending intent must target ChatService, so the service comes back
        // after the task is removed.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm
        assertEquals(ChatService::class.java.name, shadowOf(alarm!!.operation).savedIntent.component!!.className)
    }

    @Test fun bootRestartsServiceOnlyWithToken() {
        // The four boot and package-replaced actions; each must start the service once a token
        // exists.
        val actions = listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED,
            "android.intent.action.QUICKBOOT_POWERON", "com.htc.intent.action.QUICKBOOT_POWERON")
        val sa = shadowOf(app)
        actions.forEach { BootReceiver().onReceive(app, Intent(it)) }
        assertNull(sa.nextStartedService)
        // commit() writes synchronously, so the receiver calls below already see the token under
        // key token in the livetalk prefs.
        app.getSharedPreferences("livetalk", Context.MODE_PRIVATE).edit().putString("token", "t").commit()
        // An unrelated action starts nothing, even with a token.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_SCREEN_ON))
        assertNull(sa.nextStartedService)
        for (a in actions) {
            BootReceiver().onReceive(app, Intent(a))
            assertEquals(ChatService::class.java.name, sa.nextStartedService.component!!.className)
        }
    }

    @Test fun messageNotificationsOpenTheirConvAndInitReconciles() {
        val bob = peer("bob"); val conv = befriend(peer("alice"), bob)
        appLogin("alice")
        val sn = shadowOf(nm)
        // Two notifications are posted first: id 1, the service's id, and a stray 777. The count
        // and the set after reconnect show which ones survive.
        nm.notify(1, NotificationCompat.Builder(app, Chat.SERVICE_CH).setSmallIcon(R.drawable.ic_notify).build())
        nm.notify(777, NotificationCompat.Builder(app, Chat.SERVICE_CH).setSmallIcon(R.drawable.ic_notify).build())
        bob.send(JSONObject().put("type", "msg").put("conv", conv).put("text", "ci sei?"))
        // Message notifications use conv.hashCode() as their id, one per conversation.
        waitFor { sn.getNotification(conv.hashCode()) != null }
        val n = sn.getNotification(conv.hashCode())
        assertEquals("ci sei?", n.extras.getCharSequence("android.text").toString())
        val open = shadowOf(n.contentIntent).savedIntent
        assertEquals(ChatActivity::class.java.name, open.component!!.className)
        assertEquals(conv, open.getStringExtra("conv"))
        // Messaggio proprio: nessuna notifica.
        Chat.sendMessage(conv, "io")
        bob.await("msg") { it.getString("text") == "io" }
        idle(200)
        // The three are ids 1, 777 and the conversation, so alice's own message added none.
        assertEquals(3, sn.size())
        // Dopo un reconnect l'init tiene la notifica del messaggio non letto e il servizio.
        server.drop("alice")
        waitFor { !Chat.connected }
        waitFor { later(500); Chat.connected }; idle(200)
        // After the reconnect, the init keeps 1 and the unread conversation's notification but
        // removes 777.
        assertEquals(setOf(1, conv.hashCode()), nm.activeNotifications.map { it.id }.toSet())
        // Aperta la conversazione, il messaggio è letto e la notifica sparisce.
        Robolectric.buildActivity(ChatActivity::class.java, open).setup()
        assertNull(sn.getNotification(conv.hashCode()))
    }

    // --- Aggiornamento dell'app (APK_URL resta https://updates.example/…) ---
    companion object {
        /**
         * A test must set this before any https request to updates.example, because the handler
         * dereferences it with !!.
         */
        @Volatile var updates: MockWebServer? = null
        init {
            // Le connessioni https verso updates.example vanno al server locale del test.
            URL.setURLStreamHandlerFactory { proto ->
                if (proto != "https") null else object : URLStreamHandler() {
                    override fun openConnection(u: URL): URLConnection {
                        if (u.host != "updates.example") throw java.io.IOException("solo updates.example nei test")
                        return updates!!.url(u.path).toUrl().openConnection()
                    }
                }
            }
        }
    }

    private fun updateFromBanner(latest: Int): MainActivity {
        server.shutdown()
        // Replaces the inherited server with a stub whose settings carry latest_android = latest,
        // then logs in so the main screen can show the banner.
        server = StubServer(JSONObject(java.io.File("stubs/server/settings.json").readText()).put("latest_android", latest)).start()
        appLogin("alice")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { main.findViewById<View>(R.id.update_banner).visibility == View.VISIBLE }
        main.findViewById<View>(R.id.update_banner).performClick()
        return main
    }

    @Test fun updateAsksPermissionFirst() {
        // Without the install permission, tapping the banner first shows a dialog. Confirming it
        // opens the unknown-sources settings for this package.
        val main = updateFromBanner(76)
        assertTrue(views(dialog().window!!.decorView).any { it is android.widget.TextView && it.text == "Consenti l'aggiornamento" })
        dialog().ok()
        val i = shadowOf(main).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, i.action)
        assertEquals("package:it.norralor.livetalk", i.dataString)
    }

    @Test fun updateDownloadsAndHandsApkToInstaller() {
        // Granting the install permission skips that dialog and goes straight to the download.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val apk = ByteArray(100_000) { it.toByte() }
        // Two queued responses: the APK body for the first download and a 404 for the second
        // banner tap.
        updates = MockWebServer().apply {
            enqueue(MockResponse().setBody(Buffer().write(apk)))
            enqueue(MockResponse().setResponseCode(404))
            start()
        }
        val main = updateFromBanner(80)
        waitFor { shadowOf(main).peekNextStartedActivity() != null }
        val i = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("application/vnd.android.package-archive", i.type)
        // The downloaded file is exposed through the app's fileprovider under update/livetalk.apk
        // with read permission, and its bytes must match the served body.
        assertEquals("content://it.norralor.livetalk.fileprovider/update/livetalk.apk", i.dataString)
        assertTrue(i.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertTrue(apk.contentEquals(app.contentResolver.openInputStream(i.data!!)!!.readBytes()))
        // The recorded path shows that /livetalk.apk was forwarded from the https URL unchanged.
        assertEquals("/livetalk.apk", updates!!.takeRequest().path)
        // Seconda volta: il server risponde 404.
        main.findViewById<View>(R.id.update_banner).performClick()
        waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("Aggiornamento non riuscito") == true }
        // A failed download puts the HTTP status code into the toast.
        assertEquals("Aggiornamento non riuscito: HTTP 404", ShadowToast.getTextOfLatestToast())
        updates!!.shutdown()
    }
}
