/*
 * Starts and stops RealtimeForegroundService by explicit intent; start uses
 * startForegroundService, so the service must call startForeground soon after starting.
 */
package com.brabera.jwiot.core.notify

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

/** 启停 [RealtimeForegroundService]。 */
object RealtimeForeground {
    fun start(context: Context) {
        ContextCompat.startForegroundService(context, Intent(context, RealtimeForegroundService::class.java))
    }

    fun stop(context: Context) {
        context.stopService(Intent(context, RealtimeForegroundService::class.java))
    }
}
