/*
 * Keeps the realtime hub connection alive from a foreground service and turns each EventReceived
 * hub event into a user notification through EventNotifier. onCreate initialises AppContainer and
 * the notification channels before calling startForeground. It then starts the shared hub and
 * launches a collector on a Default-dispatcher scope. onDestroy cancels that collector and scope
 * and stops the hub, balancing the earlier start. Other hub event kinds are ignored here.
 */
package com.brabera.jwiot.core.notify

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.brabera.jwiot.MainActivity
import com.brabera.jwiot.R
import com.brabera.jwiot.core.AppContainer
import com.brabera.jwiot.core.realtime.HubEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class RealtimeForegroundService : Service() {

    private var collectJob: Job? = null
    /**
     * A SupervisorJob keeps one failed child from cancelling its siblings; the whole scope is
     * cancelled in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun onCreate() {
        super.onCreate()
        AppContainer.init(applicationContext)
        // The channels must exist before startForeground posts the ongoing notification on
        // SERVICE_CHANNEL.
        EventNotifier.ensureChannels(this)
        startForeground(1001, buildServiceNotification())

        // Each start here is matched by the stop in onDestroy, and the hub reference-counts these
        // calls.
        AppContainer.hub.start()
        collectJob = scope.launch {
            AppContainer.hub.events.collect { event ->
                if (event is HubEvent.EventReceived) {
                    EventNotifier.notify(this@RealtimeForegroundService, event.dto)
                }
            }
        }
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed, and onCreate then
     * reconnects.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        collectJob?.cancel()
        scope.cancel()
        AppContainer.hub.stop()
        super.onDestroy()
    }

    private fun buildServiceNotification(): Notification {
        val openIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // The PendingIntent is immutable, and FLAG_UPDATE_CURRENT refreshes any existing one with
        // request code 0.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Builder(this, EventNotifier.SERVICE_CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_jwiot)
            .setContentTitle("聚能联正在守护")
            .setContentText("保持连接以接收开关门与预警")
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(true)
            .setShowWhen(false)
            .setContentIntent(pendingIntent)
            .build()
    }
}
