/*
 * Carries a device's online flag, rssi and string property map from DeviceStateChanged hub
 * messages.
 */
package com.brabera.jwiot.core.realtime

class DeviceStateChangedDto {
    @JvmField var deviceId: String = ""
    @JvmField var uid: String = ""
    @JvmField var online: Boolean = false
    @JvmField var rssi: Int? = null
    @JvmField var properties: Map<String, String>? = null
    @JvmField var updatedAt: String? = null
}
