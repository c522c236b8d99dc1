/*
 * Keeps client-side throttling state for upgrade checks in private SharedPreferences, one entry
 * per base URL and identifier, stored as the text "lastSuccessAt,failures,nextAttemptAt". read
 * turns a missing or malformed entry into an all-zero State, and write stores a State back in the
 * same format. backoffFor maps a failure count to a wait taken from a capped table.
 */
package com.brabera.appcenter.core;

import android.content.Context;
import android.content.SharedPreferences;

/** 升级检测的客户端节流。 */
final class UpgradePolicy {
    private static final String PREFS = "appcenter_upgrade_policy";

    /** 恢复检测的时间阈值（1 小时）。 */
    static final long RESUME_THRESHOLD_MS = 60L * 60L * 1000L;

    /** 失败退避序列（毫秒）：1/5/30/60 分钟。 */
    static final long[] BACKOFF_MS = {60_000L, 300_000L, 30 * 60_000L, 60L * 60_000L};

    /** 持久化的节流状态：上次成功时间、连续失败次数、下次允许尝试时间。 */
    static final class State {
        long lastSuccessAt;
        int failures;
        long nextAttemptAt;

        State(long lastSuccessAt, int failures, long nextAttemptAt) {
            this.lastSuccessAt = lastSuccessAt;
            this.failures = failures;
            this.nextAttemptAt = nextAttemptAt;
        }
    }

    private final SharedPreferences prefs;
    private final String key;

    UpgradePolicy(Context context, String baseUrl, String identifier) {
        this.prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // State is kept per server and app identifier pair, joined with "|" into one prefs key.
        this.key = baseUrl + "|" + identifier;
    }

    State read() {
        String raw = prefs.getString(key, null);
        if (raw == null || raw.isEmpty()) {
            return new State(0, 0, 0);
        }
        try {
            // The -1 limit keeps trailing empty fields, so "5,1," gives three parts; the empty
            // last part then fails to parse and the read returns zeros.
            String[] parts = raw.split(",", -1);
            if (parts.length != 3) {
                return new State(0, 0, 0);
            }
            return new State(Long.parseLong(parts[0]), Integer.parseInt(parts[1]),
                    Long.parseLong(parts[2]));
        } catch (Exception e) {
            return new State(0, 0, 0);
        }
    }

    void write(State state) {
        prefs.edit()
                .putString(key,
                        state.lastSuccessAt + "," + state.failures + "," + state.nextAttemptAt)
                .apply();
    }

    /** 失败退避时长（第 attempt 次失败后等待的毫秒数）。 */
    static long backoffFor(int attempt) {
        // Example: attempt 1 gives 60 000 ms, attempt 3 gives 30 minutes, and attempt 7 is capped
        // at the last entry, 60 minutes; attempt 0 or below is treated as 1.
        int index = Math.max(attempt - 1, 0);
        return BACKOFF_MS[Math.min(index, BACKOFF_MS.length - 1)];
    }
}
