/*
 * Receives a device event from the DeviceEventReceived hub message; the foreground service turns
 * these into notifications.
 */
package com.brabera.jwiot.core.realtime

class DeviceEventReceivedDto {
    @JvmField var id: Long = 0L
    @JvmField var deviceId: String = ""
    @JvmField var type: String = ""
    @JvmField var result: String = ""
    @JvmField var detail: String? = null
    @JvmField var evtSeq: Long = 0L
    @JvmField var occurredAt: String? = null
    @JvmField var receivedAt: String? = null
}
