/*
 * Initialises the shared AppContainer when the process starts, before any activity is created.
 */
package com.brabera.jwiot

import android.app.Application
import com.brabera.jwiot.core.AppContainer

/**
 * Application。在 super.onCreate() 之后立即初始化 AppContainer。
 */
class JwIoTApp : Application() {
    override fun onCreate() {
        super.onCreate()
        AppContainer.init(this)
    }
}
