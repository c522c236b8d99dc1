/*
 * Creates the two notification channels and posts one notification per device event, titled with
 * the cached device name and showing event type and result. ensureChannels has to run before
 * notify, since a notification posted to a channel that does not exist is not shown. Alert event
 * types get high priority on top of the high-importance event channel.
 */
package com.brabera.jwiot.core.notify

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.brabera.jwiot.R
import com.brabera.jwiot.core.realtime.DeviceEventReceivedDto
import com.brabera.jwiot.feature.devices.eventResultText
import com.brabera.jwiot.feature.devices.eventTypeText
import com.brabera.jwiot.feature.devices.isAlertEvent

/** 通知渠道与设备事件通知。 */
object EventNotifier {
    const val SERVICE_CHANNEL = "jwiot_service"
    const val EVENT_CHANNEL = "jwiot_events"

    fun ensureChannels(context: Context) {
        // Creating a channel that already exists does not reset its importance, so this can run on
        // every start; the service channel uses minimum importance.
        val nm = context.getSystemService(NotificationManager::class.java)!!
        nm.createNotificationChannel(NotificationChannel(SERVICE_CHANNEL, "后台守护", NotificationManager.IMPORTANCE_MIN))
        nm.createNotificationChannel(NotificationChannel(EVENT_CHANNEL, "设备事件", NotificationManager.IMPORTANCE_HIGH))
    }

    /** 一条设备事件一条通知：标题为设备名（取自 [DeviceNameCache]），正文为事件与结果。 */
    fun notify(context: Context, event: DeviceEventReceivedDto) {
        // Without notification permission the event is dropped silently.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) return
        // Falls back to the raw device id when the cache has no name for it.
        val name = DeviceNameCache.get(context, event.deviceId) ?: event.deviceId
        val notification = NotificationCompat.Builder(context, EVENT_CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_jwiot)
            .setContentTitle(name)
            .setContentText("${eventTypeText(event.type)} · ${eventResultText(event.result)}")
            .setPriority(if (isAlertEvent(event.type)) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .build()
        // The event id, converted to Int, is the notification id, so the same event posted twice
        // replaces its earlier notification.
        NotificationManagerCompat.from(context).notify(event.id.toInt(), notification)
    }
}
