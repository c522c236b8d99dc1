/*
 * Returns a device identifier: the trimmed ANDROID_ID when it is present, non-blank and not the
 * one rejected constant. Otherwise it returns a random UUID that is generated once and kept in
 * private SharedPreferences, so later calls return the same value.
 */
package com.brabera.appcenter.core;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

/**
 * 生成并缓存设备 ID，纯 Android 实现：
 *  1. 优先使用 Settings.Secure.ANDROID_ID；
 *  2. 不可用/为空/哨兵值 "9774d56d682e549c" 时，退回一个持久化的随机 UUID。
 */
public final class DeviceId {
    private static final String PREFS = "appcenter_device";
    private static final String KEY_FALLBACK = "deviceId";

    private DeviceId() {}

    public static String get(Context context) {
        ContentResolver resolver = context.getContentResolver();
        String androidId = null;

        try {
            // Any exception while reading leaves androidId null, which falls through to the stored
            // fallback.
            androidId = Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID);
        } catch (Exception ignored) {
            // 部分环境下读取 ANDROID_ID 可能抛异常，按 null 处理走兜底。
        }

        if (androidId != null && !androidId.trim().isEmpty()
                && !"9774d56d682e549c".equals(androidId)) {
            return androidId.trim();
        }

        SharedPreferences prefs =
                context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String stored = prefs.getString(KEY_FALLBACK, null);
        // An empty stored string is treated as missing and replaced with a new UUID.
        if (stored != null && !stored.isEmpty()) {
            return stored;
        }

        String uuid = UUID.randomUUID().toString();
        // The new value is returned at once while apply writes it to disk asynchronously.
        prefs.edit().putString(KEY_FALLBACK, uuid).apply();
        return uuid;
    }
}
