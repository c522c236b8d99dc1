/*
 * Persists whether the app should keep its background connection, defaulting to off; each
 * assignment writes asynchronously through apply.
 */
package com.brabera.jwiot.core.notify

import android.content.Context

/** 通知设置：是否在后台保持连接（常驻服务）。 */
class NotificationSettings(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("jwiot_notify", Context.MODE_PRIVATE)

    var backgroundEnabled: Boolean
        get() = prefs.getBoolean(KEY_BACKGROUND, false)
        set(value) = prefs.edit().putBoolean(KEY_BACKGROUND, value).apply()

    private companion object {
        const val KEY_BACKGROUND = "background_enabled"
    }
}
