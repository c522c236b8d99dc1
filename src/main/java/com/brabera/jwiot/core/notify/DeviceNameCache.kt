/*
 * Keeps device names by device id in a private preferences file so background notifications can
 * title events without a network call.
 */
package com.brabera.jwiot.core.notify

import android.content.Context
import com.brabera.jwiot.core.api.DeviceDto

/** 设备 id → 名称，供后台通知显示设备名。 */
object DeviceNameCache {
    private const val PREFS = "jwiot_device_names"

    /**
     * Adds or overwrites one entry per device in a single apply; ids not in the list are left as
     * they were.
     */
    fun put(context: Context, devices: List<DeviceDto>) {
        val edit = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        devices.forEach { edit.putString(it.id, it.name) }
        edit.apply()
    }

    fun get(context: Context, deviceId: String): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(deviceId, null)
}
