/*
 * Holds a command's outcome as pushed by the hub's CommandResult message.
 */
package com.brabera.jwiot.core.realtime

class CommandResultDto {
    @JvmField var commandId: String = ""
    @JvmField var deviceId: String = ""
    @JvmField var status: String = ""
    @JvmField var result: String? = null
}
