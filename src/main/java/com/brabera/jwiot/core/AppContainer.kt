/*
 * Builds the app-wide singletons once from a Context. Reading any property before init throws. The
 * auth repository is shared by the API client and the device hub.
 */
package com.brabera.jwiot.core

import android.content.Context

import com.brabera.jwiot.core.auth.AuthRepository
import com.brabera.jwiot.core.device.DeviceCommandRunner
import com.brabera.jwiot.core.net.ApiClient
import com.brabera.jwiot.core.realtime.DeviceHubClient
import com.brabera.jwiot.core.upgrade.AppUpdater

object AppContainer {
    lateinit var auth: AuthRepository
        private set
    lateinit var hub: DeviceHubClient
        private set
    lateinit var commandRunner: DeviceCommandRunner
        private set
    lateinit var appContext: Context
        private set
    lateinit var updater: AppUpdater
        private set

    fun init(context: Context) {
        // Later calls do nothing once auth is set.
        if (this::auth.isInitialized) return
        appContext = context.applicationContext
        auth = AuthRepository(context)
        // Must run before ApiClient.devices is read for the command runner.
        ApiClient.init(auth)
        hub = DeviceHubClient(auth)
        commandRunner = DeviceCommandRunner(ApiClient.devices, hub)
        updater = AppUpdater(context)
    }
}
