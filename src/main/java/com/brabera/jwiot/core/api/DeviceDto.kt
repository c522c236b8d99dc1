package com.brabera.jwiot.core.api

import kotlinx.serialization.Serializable

/**
 * Device information.
 *
 * @property id         Device ID.
 * @property name       Device name.
 * @property location   Optional location description.
 * @property settings   Device settings as key-value pairs.
 * @property onlineStatus  Online status string.
 * @property online         Whether the device is currently connected.
 * @property lastSeenAt     Timestamp of last activity, or null.
 * @property firmwareVersion Firmware version string, or null if unknown.
 * @property protocolVersion Protocol version number.
 * @property heartbeatSeconds Heartbeat interval in seconds.
 * @property chipId         Chip ID string.
 * @property uid            Device UID string.
 */
@Serializable
data class DeviceDto(
    val id: String,
    val type: String = "",
    val model: String = "",
    val chipId: String = "",
    val uid: String = "",
    val name: String = "",
    val location: String? = null,
    val settings: Map<String, String> = emptyMap(),
    val onlineStatus: String = "",
    val online: Boolean = false,
    val lastSeenAt: String? = null,
    val firmwareVersion: String? = null,
    val protocolVersion: Int = 0,
    val heartbeatSeconds: Int = 60,
    val state: DeviceStateDto? = null,
) {
    // Convenience accessors for state properties
    val lock: String? get() = state?.properties?.get("lock")
    /**
     * Null when the state is absent or has no "door" entry.
     */
    val door: String? get() = state?.properties?.get("door")
    /**
     * A missing state, a missing "remain" entry or a non-numeric value all read as 0, so an
     * unlocked device with an unparseable remaining time counts as unsecured.
     */
    val remainMs: Long get() = state?.properties?.get("remain")?.toLongOrNull() ?: 0L

    /** True when the lock is unlocked and no remaining time is reported. */
    val isUnsecured: Boolean get() = lock == "unlocked" && remainMs == 0L
    /**
     * Both "open" and "ajar" count as not closed. A null door or any other value yields false, so
     * an unknown door state is never flagged here.
     */
    val isLockedButOpen: Boolean get() = lock == "locked" && (door == "open" || door == "ajar")
}
