/*
 * Maintains one reference-counted SignalR connection to the devices hub and republishes its server
 * messages as HubEvent values. start and stop count their callers: only the first start launches
 * connectLoop, and only the stop that brings the count to zero cancels it and closes the
 * connection. connectLoop builds a fresh HubConnection each round and polls once per second while
 * it stays connected. When it drops, the loop retries after a backoff that grows from 0 to 30
 * seconds and resets after a successful start. Messages go to events without suspending, and
 * connected mirrors whether the current connection is up.
 */
package com.brabera.jwiot.core.realtime

import com.brabera.jwiot.core.auth.AuthRepository
import com.brabera.jwiot.core.env.EnvConfig
import com.microsoft.signalr.HubConnection
import com.microsoft.signalr.HubConnectionBuilder
import com.microsoft.signalr.HubConnectionState
import io.reactivex.rxjava3.core.Single
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

class DeviceHubClient(private val auth: AuthRepository) {

    /**
     * tryEmit drops an event when there are no subscribers or the 128-slot buffer is full, so the
     * SignalR callback thread never blocks.
     */
    private val _events = MutableSharedFlow<HubEvent>(extraBufferCapacity = 128)
    val events: SharedFlow<HubEvent> = _events.asSharedFlow()

    private val _connected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = _connected.asStateFlow()

    @Volatile
    private var connection: HubConnection? = null

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var loop: Job? = null
    private val gate = Any()
    private val refCount = AtomicInteger(0)

    fun start() {
        // Only the caller that moves the count from 0 to 1 goes on; for example, two starts
        // followed by one stop leave the loop running.
        if (refCount.incrementAndGet() > 1) return
        synchronized(gate) {
            val existing = loop
            // Relaunch only when no loop exists or the previous one has completed.
            if (existing == null || !existing.isActive) {
                loop = scope.launch { connectLoop() }
            }
        }
    }

    fun stop() {
        if (refCount.decrementAndGet() > 0) return
        // Clamps the count back to zero if stop was called more often than start.
        refCount.set(0)
        val job = synchronized(gate) {
            val j = loop
            loop = null
            j
        }
        job?.cancel()
        val conn = connection
        connection = null
        _connected.value = false
        // The blocking stop runs on the IO scope, so a main-thread caller such as onDestroy is not
        // held up.
        scope.launch {
            runCatching { conn?.stop()?.blockingAwait() }
        }
    }

    private suspend fun connectLoop() {
        var attempt = 0
        while (coroutineContext.isActive) {
            val hub = build()
            connection = hub
            try {
                // blockingAwait holds this IO thread until the handshake completes or throws; a
                // failure goes to the catch.
                hub.start().blockingAwait()
                _connected.value = true
                attempt = 0
                // Cancellation thrown by delay is also caught below, so cleanup still runs and the
                // isActive check then breaks out.
                while (coroutineContext.isActive && hub.connectionState != HubConnectionState.DISCONNECTED) {
                    delay(1_000)
                }
            } catch (_: Throwable) {
                // connection failed
            }
            _connected.value = false
            runCatching { hub.stop().blockingAwait() }
            // stop may already have cleared connection, so clear it only if it still points at
            // this hub.
            if (connection == hub) connection = null
            if (!coroutineContext.isActive) break
            // Successive failed rounds with attempt 0, 1, 2, 3, 4, 5 wait 0, 2, 5, 10, 30 and 30
            // seconds.
            val delayMs = BACKOFF_MS[minOf(attempt, BACKOFF_MS.lastIndex)]
            attempt++
            delay(delayMs)
        }
    }

    private fun build(): HubConnection {
        val hub = HubConnectionBuilder.create("${EnvConfig.apiBase}/signalr-hubs/devices")
            .withAccessTokenProvider(Single.defer {
                // The provider is deferred so each connect reads the current token, and a null
                // token is replaced by an empty string.
                Single.just(auth.accessToken() ?: "")
            })
            .withServerTimeout(30_000)
            .withKeepAliveInterval(15_000)
            .build()

        // Handler names must match the server's method names, and each payload is deserialized
        // into the given DTO class.
        hub.on("DeviceStateChanged", { dto: DeviceStateChangedDto ->
            _events.tryEmit(HubEvent.StateChanged(dto))
        }, DeviceStateChangedDto::class.java)

        hub.on("DeviceOnlineChanged", { dto: DeviceOnlineChangedDto ->
            _events.tryEmit(HubEvent.OnlineChanged(dto))
        }, DeviceOnlineChangedDto::class.java)

        hub.on("CommandResult", { dto: CommandResultDto ->
            _events.tryEmit(HubEvent.CommandResult(dto))
        }, CommandResultDto::class.java)

        hub.on("DeviceEventReceived", { dto: DeviceEventReceivedDto ->
            _events.tryEmit(HubEvent.EventReceived(dto))
        }, DeviceEventReceivedDto::class.java)

        // Marks the link down at once; the one-second poll in connectLoop then ends the round and
        // reconnects.
        hub.onClosed { _connected.value = false }
        return hub
    }

    private companion object {
        val BACKOFF_MS = longArrayOf(0L, 2_000L, 5_000L, 10_000L, 30_000L)
    }
}
