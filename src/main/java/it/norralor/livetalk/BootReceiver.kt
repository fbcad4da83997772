/*
 * Restarts the foreground ChatService after the device boots, after a quick-boot power-on
 * broadcast, or after this app's package is replaced. It does this only when a login token is
 * saved in the shared preferences.
 */
package it.norralor.livetalk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

// Riavvia automaticamente LiveTalk all'accensione del telefono e dopo un aggiornamento dell'app.
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        when (intent?.action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            "android.intent.action.QUICKBOOT_POWERON",
            "com.htc.intent.action.QUICKBOOT_POWERON" -> {
                // Riparti solo se l'utente era loggato.
                val prefs = context.getSharedPreferences("livetalk", Context.MODE_PRIVATE)
                val token = prefs.getString("token", "") ?: ""
                if (token.isEmpty()) return
                // Any exception from starting the service is swallowed, so the receiver returns
                // normally and nothing is retried.
                try {
                    val svc = Intent(context, ChatService::class.java)
                    ContextCompat.startForegroundService(context, svc)
                } catch (e: Exception) {}
            }
        }
    }
}
