/*
 * Handles the steps of updating the host app from a downloaded APK: checking and requesting the
 * unknown-sources permission, normalizing a path, checking size and SHA-256, and handing the file
 * to the system installer through a FileProvider content URI. Before launching, a caller can store
 * a pending-install record in a private SharedPreferences file. consumePendingInstall later reads
 * that record once, clears it, and pairs it with the app's current version code so expected and
 * installed versions can be compared. Version codes go through versionCodeOf, so both the long and
 * the int form of PackageInfo are handled.
 */
package com.brabera.appcenter.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

/**
 * 纯 Android 的 APK 安装工具（未知来源权限、路径解析、FileProvider 拉起安装器）。
 *
 * 仅依赖 android.content / android.net / androidx.core 的 FileProvider，不引入任何第三方库。
 */
public final class ApkInstaller {
    /**
     * Prefs file for the pending-install record; the three keys below are written together by
     * recordPendingInstall and removed together by consumePendingInstall.
     */
    private static final String PREFS_NAME = "appcenter_apkupdater";
    private static final String KEY_PENDING_AT = "pending_launched_at";
    private static final String KEY_PENDING_CODE = "pending_version_code";
    private static final String KEY_PENDING_PATH = "pending_apk_path";

    /** FileProvider authority 后缀，完整 authority 为 包名 + 该后缀。 */
    public static final String FILE_PROVIDER_SUFFIX = ".appcenter.fileprovider";

    private ApkInstaller() {}

    // ------------------------------------------------------------------ 权限

    public static boolean canInstall(Context context) {
        // Reports whether this app may start package installs right now; installPermissionIntent
        // opens the settings screen where the user can grant it.
        return context.getPackageManager().canRequestPackageInstalls();
    }

    public static Intent installPermissionIntent(Context context) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        // The package: URI scopes the settings screen to this app.
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        return intent;
    }

    // ------------------------------------------------------------------ 路径 / 校验

    public static String resolvePath(String filePath) {
        String path = filePath.trim();
        if (path.startsWith("file://")) {
            Uri uri = Uri.parse(path);
            String decoded = uri.getPath();
            // If Uri yields no path, only the scheme text is stripped and nothing is decoded.
            path = decoded != null ? decoded : path.substring("file://".length());
        }
        return path;
    }

    public static long versionCodeOf(PackageInfo info) {
        // getLongVersionCode exists only from API 28; older releases have only the int versionCode
        // field.
        if (Build.VERSION.SDK_INT >= 28) {
            return info.getLongVersionCode();
        }
        return info.versionCode;
    }

    /** {@link #verify} 的校验结果。 */
    public static final class VerifyResult {
        public final boolean ok;
        public final String reason;
        /**
         * Null when the size check failed, because hashing runs only after the size matches.
         */
        public final String actualSha256;
        public final long size;
        /**
         * Holds the result of File.delete after a mismatch; it is false on success and when the
         * file was missing.
         */
        public final boolean deleted;

        VerifyResult(boolean ok, String reason, String actualSha256, long size, boolean deleted) {
            this.ok = ok;
            this.reason = reason;
            this.actualSha256 = actualSha256;
            this.size = size;
            this.deleted = deleted;
        }
    }

    /** 非抛错版大小与 SHA256 校验；不符时删除文件。 */
    public static VerifyResult verify(File apk, String expectedSha256, long expectedSize) throws IOException {
        if (apk == null || !apk.exists() || !apk.isFile()) {
            return new VerifyResult(false, "FILE_NOT_FOUND", null, 0, false);
        }
        long actualSize = apk.length();
        // A non-positive expectedSize means the size is unknown and is not checked. Example:
        // expected 1000 but the file has 998 bytes gives SIZE_MISMATCH with size 998, the file is
        // deleted and no hash is computed.
        if (expectedSize > 0 && actualSize != expectedSize) {
            boolean deleted = apk.delete();
            return new VerifyResult(false, "SIZE_MISMATCH", null, actualSize, deleted);
        }
        String actualHash = FileUtils.sha256Of(apk);
        // A null or blank expected hash accepts any content. The match ignores case and
        // surrounding spaces, so an upper-case digest still matches the lower-case one from
        // sha256Of.
        if (expectedSha256 != null && !expectedSha256.trim().isEmpty()
                && !actualHash.equalsIgnoreCase(expectedSha256.trim())) {
            boolean deleted = apk.delete();
            return new VerifyResult(false, "CHECKSUM_MISMATCH", actualHash, actualSize, deleted);
        }
        // reason is null only on this success path.
        return new VerifyResult(true, null, actualHash, actualSize, false);
    }

    /** 抛错版校验，仅在提供了期望 SHA256 时执行；失败时删除文件并抛 {@link IOException}。 */
    public static void verifyOrThrow(File file, String expectedSha256, long expectedSize) throws IOException {
        // Unlike verify, nothing is checked without an expected hash, not even the size.
        if (expectedSha256 == null || expectedSha256.trim().isEmpty()) {
            return;
        }
        if (expectedSize > 0 && file.length() != expectedSize) {
            file.delete();
            throw new IOException("安装包大小不符（已删除），请重新下载");
        }
        String actual = FileUtils.sha256Of(file);
        if (!actual.equalsIgnoreCase(expectedSha256.trim())) {
            file.delete();
            throw new IOException("SHA256 校验失败（已删除），请重新下载");
        }
    }

    // ------------------------------------------------------------------ 安装

    public static boolean launch(Context context, File file) throws IOException {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The authority must equal the one the provider is registered under: package name plus
            // FILE_PROVIDER_SUFFIX. getUriForFile throws if the file lies outside the provider's
            // configured paths.
            String authority = context.getPackageName() + FILE_PROVIDER_SUFFIX;
            Uri uri = FileProvider.getUriForFile(context, authority, file);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // The read grant lets the installer open the content URI; NEW_TASK allows starting
            // from a non-Activity context.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            throw new IOException("无法拉起安装器: " + e.getMessage(), e);
        }
    }

    /** 记录待核验安装：launched_at + version_code + apk 路径。 */
    public static void recordPendingInstall(Context context, Integer expectedCode, String path) {
        // Stores the wall-clock launch time; a null expected code is saved as -1, the same default
        // consumePendingInstall uses when the key is absent.
        prefs(context).edit()
                .putLong(KEY_PENDING_AT, System.currentTimeMillis())
                .putInt(KEY_PENDING_CODE, expectedCode == null ? -1 : expectedCode)
                .putString(KEY_PENDING_PATH, path)
                .apply();
    }

    public static final class PendingInstall {
        public final boolean pending;
        public final long currentVersionCode;
        public final int expectedVersionCode;
        public final long launchedAt;
        public final String apkPath;

        PendingInstall(boolean pending, long currentVersionCode, int expectedVersionCode,
                       long launchedAt, String apkPath) {
            this.pending = pending;
            this.currentVersionCode = currentVersionCode;
            this.expectedVersionCode = expectedVersionCode;
            this.launchedAt = launchedAt;
            this.apkPath = apkPath;
        }
    }

    /** 消费待核验安装并清除记录。 */
    public static PendingInstall consumePendingInstall(Context context) {
        SharedPreferences prefs = prefs(context);
        long launchedAt = prefs.getLong(KEY_PENDING_AT, 0);
        // Read before the branch so both the empty and the pending result carry the current code.
        long currentCode = currentVersionCode(context);
        // A launch time of zero or less means no record, so a non-pending result with expected
        // code -1 and a null path is returned and prefs are left untouched.
        if (launchedAt <= 0) {
            return new PendingInstall(false, currentCode, -1, 0, null);
        }
        PendingInstall result = new PendingInstall(
                true,
                currentCode,
                prefs.getInt(KEY_PENDING_CODE, -1),
                launchedAt,
                prefs.getString(KEY_PENDING_PATH, null));
        // Clearing the keys makes the record single-use: a second call returns pending false.
        prefs.edit().remove(KEY_PENDING_AT).remove(KEY_PENDING_CODE).remove(KEY_PENDING_PATH).apply();
        return result;
    }

    public static long currentVersionCode(Context context) {
        try {
            PackageInfo pi = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return versionCodeOf(pi);
        } catch (Exception e) {
            // Any lookup failure is reported as -1, meaning unknown.
            return -1;
        }
    }

    public static final class AppInfo {
        public final String packageName;
        public final String versionName;
        public final long versionCode;

        public AppInfo(String packageName, String versionName, long versionCode) {
            this.packageName = packageName;
            this.versionName = versionName;
            this.versionCode = versionCode;
        }
    }

    /** 读取宿主应用自身的包名、版本名、版本号。 */
    public static AppInfo getAppInfo(Context context) throws Exception {
        // Unlike currentVersionCode, lookup failures here reach the caller.
        PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        return new AppInfo(context.getPackageName(), pi.versionName, versionCodeOf(pi));
    }

    private static SharedPreferences prefs(Context context) {
        // The application context makes every caller, whatever its own context, reach the same
        // prefs file.
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
