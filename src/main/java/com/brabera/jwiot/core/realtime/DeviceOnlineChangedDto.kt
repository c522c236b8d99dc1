/*
 * Carries a device's online flag and last-seen time from DeviceOnlineChanged.
 */
package com.brabera.jwiot.core.realtime

class DeviceOnlineChangedDto {
    @JvmField var deviceId: String = ""
    @JvmField var uid: String = ""
    @JvmField var online: Boolean = false
    @JvmField var lastSeenAt: String? = null
}
