/*
 * Checks whether this app may install packages from unknown sources and, if it may not, opens the
 * matching system settings screen, falling back to the app's details page.
 */
package com.brabera.jwiot.core.upgrade

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/**
 * 「安装未知应用」特殊权限：查询授权状态，并把用户引导到系统设置。
 */
object InstallPermission {

    /** 是否已允许本应用安装未知应用。 */
    fun isGranted(context: Context): Boolean =
        context.packageManager.canRequestPackageInstalls()

    /**
     * 跳系统设置：先尝试直达「安装未知应用」设置页，失败时退到本应用的详情页。
     * 两步都失败才返回 false。
     */
    fun openSettings(context: Context): Boolean {
        val pkg = Uri.parse("package:${context.packageName}")
        val candidates = listOf(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, pkg)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        for (intent in candidates) {
            // runCatching turns a failed launch, such as no activity handling the intent, into
            // trying the next candidate; NEW_TASK lets a non-Activity context start it.
            if (runCatching { context.startActivity(intent) }.isSuccess) return true
        }
        return false
    }
}
