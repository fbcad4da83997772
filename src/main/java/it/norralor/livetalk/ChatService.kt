/*
 * Foreground service that keeps Chat's WebSocket alive while no screen is open. onCreate
 * initialises Chat and posts a persistent notification with id 1 that opens the launcher activity.
 * Each start command calls Chat.connect, which does nothing if a socket already exists.
 * START_STICKY asks the system to recreate the service, and removing the app's task schedules a
 * restart one second later.
 */
package it.norralor.livetalk

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

import androidx.core.app.NotificationCompat

// Servizio in primo piano: tiene viva la connessione di Chat per ricevere
// chiamate/messaggi in background.
class ChatService : Service() {
    override fun onCreate() {
        super.onCreate()
        Chat.init(this)
        val open = PendingIntent.getActivity(
            this, 0,
            packageManager.getLaunchIntentForPackage(packageName),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Notifica persistente del servizio, senza badge.
        val silent = NotificationCompat.Builder(this, Chat.SERVICE_CH)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle("LiveTalk attivo")
            .setContentText("Tocca per aprire")
            .setContentIntent(open).setOngoing(true)
            .setBadgeIconType(NotificationCompat.BADGE_ICON_NONE)
        startForeground(1, silent.build())
    }
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Chat.connect()
        return START_STICKY
    }
    // Task rimosso: pianifica il riavvio del servizio dopo un secondo.
    override fun onTaskRemoved(rootIntent: Intent?) {
        try {
            // The RTC alarm type does not wake the device. Errors while creating or setting the
            // alarm are ignored.
            val restart = PendingIntent.getForegroundService(
                this, 1, Intent(applicationContext, ChatService::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            (getSystemService(Context.ALARM_SERVICE) as AlarmManager)
                .set(AlarmManager.RTC,
                    System.currentTimeMillis() + 1000, restart)
        } catch (_: Exception) {}
        super.onTaskRemoved(rootIntent)
    }
    override fun onBind(intent: Intent?): IBinder? = null
}
