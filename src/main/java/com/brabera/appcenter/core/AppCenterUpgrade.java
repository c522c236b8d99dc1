/*
 * Implements in-app self-update in three caller-driven steps: check posts the app's version and
 * device info to the server, download streams the offered package to a ".part" file and commits
 * it, and install verifies the package, launches the system installer and records a pending
 * install that consumeInstallResult later reads back. Every blocking step runs on one
 * single-thread executor, and every result, error and progress callback is posted to the main
 * thread. An optional auto-check loop schedules ticks on the main handler, runs them on that
 * executor, and keeps the last success, failure count and next attempt time in UpgradePolicy.
 * Activity lifecycle callbacks force an early check when the app returns to the foreground.
 */
package com.brabera.appcenter.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * AppCenter 应用内自更新。网络只用 java.net，JSON 只用 org.json。
 *
 * <p>核心流程：
 * <pre>
 *   check → UpgradeCheckResult → download(result) → File(apk) → install(file)
 * </pre>
 *
 * <p>所有回调、自动检查都在主线程返回；阻塞 IO 在单线程池内串行执行。
 */
public final class AppCenterUpgrade {

    /**
     * Sent as the "platform" field in every check request body.
     */
    private static final int PLATFORM_ANDROID = 0;
    /**
     * Size of each read chunk in httpDownload; progress is reconsidered after every chunk.
     */
    private static final int BUFFER_SIZE = 8 * 1024;

    /**
     * check, download and install post either onSuccess or onError to the main thread, never both;
     * consumeInstallResult only uses onSuccess.
     */
    public interface Callback<T> {
        void onSuccess(T result);
        void onError(AppCenterException error);
    }

    /**
     * Posted only when the whole-number percentage changes, so a 1,024,000-byte file read in 8 KiB
     * chunks produces about 100 posts. With an unknown length the percentage stays -1, so only the
     * first chunk reports.
     */
    public interface ProgressListener {
        /** 主线程回调，bytesDone/total 已累计；total 未知时为 -1。 */
        void onProgress(long bytesDone, long total);
    }

    /**
     * The listener is read when a tick finishes and is null-checked again on the main thread.
     * onUpdate fires only for results with hasUpdate set.
     */
    public interface AutoCheckListener {
        /** 检查到可更新时在主线程回调。 */
        void onUpdate(UpgradeCheckResult result);
        /** 自动检查本轮出错（之后按退避时间重试）。 */
        void onError(AppCenterException error);
    }

    /** 读回的上次安装结果。 */
    public static final class InstallResult {
        /**
         * Set by consumeInstallResult: "none" without a pending record, "unknown" when no positive
         * expected code was stored, otherwise a comparison of the current and expected codes.
         */
        public final String state;          // unknown / none / installed / notInstalled
        public final long currentVersionCode;
        public final int expectedVersionCode;
        public final long launchedAt;

        /**
         * Built only by consumeInstallResult.
         */
        InstallResult(String state, long currentVersionCode, int expectedVersionCode, long launchedAt) {
            this.state = state;
            this.currentVersionCode = currentVersionCode;
            this.expectedVersionCode = expectedVersionCode;
            this.launchedAt = launchedAt;
        }
    }

    /**
     * The Builder keeps the application context, never the passed Activity or service.
     */
    public static Builder builder(Context context) { return new Builder(context); }

    private final Context context;
    private final String baseUrl;
    private final String identifier;
    private final String arch;
    private final boolean allowInsecureHttp;
    private final int checkTimeoutMs;
    private final int checkIntervalHours;
    private final long startupDelayMs;
    private final String updateFolder;
    private final UpgradePolicy policy;

    /**
     * One worker thread serializes checks, downloads, installs, install-result reads and
     * auto-check ticks, so policy reads and writes never interleave. A long download delays a due
     * auto check until it ends.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Delivers every callback and holds the pending autoTick.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Makes startAutoCheck idempotent, and lets schedule and tick stop the loop after
     * stopAutoCheck.
     */
    private final AtomicBoolean autoRunning = new AtomicBoolean(false);

    /**
     * Replaced by every startAutoCheck call and cleared by stopAutoCheck.
     */
    private AutoCheckListener autoListener;
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks;
    /**
     * Distinguishes the launch-time first activity start, which the startup delay already covers,
     * from later returns to the foreground.
     */
    private boolean seenFirstStart;
    /**
     * Started minus stopped activities; a change from 0 to 1 means the app became visible.
     */
    private int startedActivities;

    /** 自动检查的定时任务，在主线程上排期。 */
    private final Runnable autoTick = () -> tick(false);

    /**
     * Rejects a blank baseUrl and normalizes the settings before the policy is built, so the
     * policy receives the final baseUrl and identifier. A blank identifier falls back to the
     * package name.
     */
    private AppCenterUpgrade(Builder b) {
        if (b.baseUrl == null || b.baseUrl.trim().isEmpty()) {
            throw new IllegalArgumentException("baseUrl 必填");
        }
        this.context = b.context;
        // Trailing slashes are dropped so appending "/api/app/upgrade/check" does not produce a
        // double slash.
        this.baseUrl = trimTrailingSlash(b.baseUrl.trim());
        this.identifier = (b.identifier == null || b.identifier.trim().isEmpty())
                ? b.context.getPackageName() : b.identifier.trim();
        this.arch = b.arch;
        this.allowInsecureHttp = b.allowInsecureHttp;
        this.checkTimeoutMs = b.checkTimeoutMs;
        // An interval of 0 or a negative value becomes 1 hour.
        this.checkIntervalHours = Math.max(1, b.checkIntervalHours);
        this.startupDelayMs = b.startupDelayMs;
        this.updateFolder = b.updateFolder;
        this.policy = new UpgradePolicy(b.context, this.baseUrl, this.identifier);
    }

    // ------------------------------------------------------------- 检查

    /** 调服务端比对当前版本，不下载。失败自带 Callback.onError。 */
    public void check(Callback<UpgradeCheckResult> callback) {
        // The caller's thread returns at once; the result or error comes back through post.
        executor.execute(() -> {
            try {
                UpgradeCheckResult r = checkBlocking();
                post(() -> callback.onSuccess(r));
            } catch (AppCenterException e) {
                post(() -> callback.onError(e));
            }
        });
    }

    /**
     * Shared by check and the auto-check tick. Failing to read the local version or build the body
     * maps to INVALID_CONFIGURATION, transport errors map to NETWORK inside httpPost, and non-2xx
     * or unparseable replies map to SERVER.
     */
    private UpgradeCheckResult checkBlocking() throws AppCenterException {
        ApkInstaller.AppInfo info;
        try {
            info = ApkInstaller.getAppInfo(context);
        } catch (Exception e) {
            throw new AppCenterException(AppCenterError.INVALID_CONFIGURATION,
                    "读取本机版本失败: " + e.getMessage(), e);
        }

        JSONObject body = new JSONObject();
        try {
            body.put("platform", PLATFORM_ANDROID);
            body.put("identifier", identifier);
            body.put("currentVersionName", info.versionName);
            body.put("currentVersionCode", info.versionCode);
            body.put("deviceId", DeviceId.get(context));
            // "arch" is sent only when it was configured and is non-empty.
            if (arch != null && !arch.isEmpty()) body.put("arch", arch);
        } catch (Exception e) {
            throw new AppCenterException(AppCenterError.INVALID_CONFIGURATION,
                    "构造请求失败: " + e.getMessage(), e);
        }

        // resolveUrl also enforces https here unless allowInsecureHttp was set.
        String json = httpPost(resolveUrl("/api/app/upgrade/check"), body.toString());
        try {
            return UpgradeCheckResult.fromJson(new JSONObject(json));
        } catch (Exception e) {
            throw new AppCenterException(AppCenterError.SERVER,
                    "响应无法解析: " + e.getMessage(), e);
        }
    }

    // ------------------------------------------------------------- 下载

    /** 下载安装包到 {@code filesDir/updateFolder/}，失败删除残留、成功后校验 SHA-256。 */
    public void download(UpgradeCheckResult result, ProgressListener progress,
                         Callback<File> callback) {
        executor.execute(() -> {
            try {
                File apk = downloadBlocking(result, progress);
                post(() -> callback.onSuccess(apk));
            } catch (AppCenterException e) {
                post(() -> callback.onError(e));
            }
        });
    }

    private File downloadBlocking(UpgradeCheckResult r, ProgressListener progress)
            throws AppCenterException {
        // A null result or a result without an update fails before any file is touched.
        if (r == null || !r.hasUpdate) {
            throw new AppCenterException(AppCenterError.INVALID_CONFIGURATION, "没有可下载的更新");
        }
        // An update that offers only an external link cannot be downloaded; the message names
        // which case applies.
        if (!r.hasDownload()) {
            throw new AppCenterException(AppCenterError.INVALID_CONFIGURATION,
                    r.externalUrl != null
                            ? "该更新为外部链接，请直接打开 externalUrl"
                            : "服务端未提供下载地址");
        }

        // A server-relative download path is joined to baseUrl, and an absolute one passes the
        // same https rule.
        String fullUrl = resolveUrl(r.downloadUrl);
        // The folder path is relative to the app's files directory, and mkdirs also creates nested
        // updateFolder values.
        File folder = new File(context.getFilesDir(), updateFolder);
        if (!folder.exists() && !folder.mkdirs()) {
            throw new AppCenterException(AppCenterError.DOWNLOAD_FAILED,
                    "无法创建下载目录: " + folder.getAbsolutePath());
        }
        // The server name is reduced to one segment, so the download cannot escape the folder.
        String name = safeFileName(r.fileName, r.versionName);
        File target = new File(folder, name);
        // Bytes go to the ".part" file first, so a previously committed target survives until the
        // new download passes the size check.
        File temp = new File(folder, name + ".part");

        // 旧 .part 提前清掉，避免半截汇合到一起
        if (temp.exists()) FileUtils.deleteRecursively(temp);

        try {
            httpDownload(fullUrl, temp, progress);

            // Example: with an expected size of 5000, receiving 4999 bytes deletes the part file
            // and fails. An expected size of 0 or less skips this check.
            long received = temp.length();
            if (r.size > 0 && received != r.size) {
                FileUtils.deleteRecursively(temp);
                throw new AppCenterException(AppCenterError.DOWNLOAD_FAILED,
                        "下载大小不符：期望 " + r.size + "，实际 " + received);
            }

            // The old target is removed before the rename so the rename does not meet an existing
            // file of the same name.
            if (target.exists()) FileUtils.deleteRecursively(target);
            if (!temp.renameTo(target)) {
                FileUtils.deleteRecursively(temp);
                throw new AppCenterException(AppCenterError.DOWNLOAD_FAILED,
                        "无法提交下载文件（rename 失败）");
            }

            // The hash is checked after the commit and compared without regard to case. A mismatch
            // deletes the target, so no unverified file remains; a null or empty expected hash
            // skips the check.
            if (r.sha256 != null && !r.sha256.isEmpty()) {
                String actual = FileUtils.sha256Of(target);
                if (!actual.equalsIgnoreCase(r.sha256)) {
                    FileUtils.deleteRecursively(target);
                    throw new AppCenterException(AppCenterError.CHECKSUM_MISMATCH,
                            "SHA256 校验失败（期望 " + r.sha256 + "，实际 " + actual + "），文件已删除");
                }
            }
            return target;
        } catch (AppCenterException e) {
            FileUtils.deleteRecursively(temp);
            throw e;
        } catch (IOException e) {
            FileUtils.deleteRecursively(temp);
            throw new AppCenterException(AppCenterError.DOWNLOAD_FAILED, "下载失败: " + e.getMessage(), e);
        }
    }

    // ------------------------------------------------------------- 安装

    /**
     * 校验 + 调起安装器 + 写 pendingInstall。
     *
     * <p>之后调 {@link #consumeInstallResult(Callback)} 读回结果。
     */
    public void install(UpgradeCheckResult result, File apkFile, Callback<Boolean> callback) {
        // The order matters: file presence, then install permission, then package verification,
        // then launch, and only then the pending record, so consumeInstallResult sees a pending
        // install only for installers that actually launched.
        executor.execute(() -> {
            try {
                if (apkFile == null || !apkFile.isFile()) {
                    throw new AppCenterException(AppCenterError.INVALID_CONFIGURATION,
                            "安装包不存在，请先 download()");
                }
                if (!ApkInstaller.canInstall(context)) {
                    throw new AppCenterException(AppCenterError.PERMISSION_DENIED,
                            "没有「安装未知应用」权限，请先引导用户授权");
                }
                try {
                    // Without a result, a null hash and a size of 0 are passed.
                    ApkInstaller.verifyOrThrow(apkFile,
                            result == null ? null : result.sha256,
                            result == null ? 0L : result.size);
                } catch (IOException e) {
                    throw new AppCenterException(AppCenterError.CHECKSUM_MISMATCH,
                            e.getMessage() == null ? "安装包校验失败" : e.getMessage(), e);
                }
                try {
                    ApkInstaller.launch(context, apkFile);
                } catch (IOException e) {
                    throw new AppCenterException(AppCenterError.INSTALL_FAILED,
                            e.getMessage() == null ? "无法拉起安装器" : e.getMessage(), e);
                }
                // The expected version code is null when no result was given.
                ApkInstaller.recordPendingInstall(context,
                        result == null ? null : result.versionCode,
                        apkFile.getAbsolutePath());
                post(() -> callback.onSuccess(Boolean.TRUE));
            } catch (AppCenterException e) {
                post(() -> callback.onError(e));
            }
        });
    }

    /** 读取并清理 pendingInstall 结果（一次性）。 */
    public void consumeInstallResult(Callback<InstallResult> callback) {
        executor.execute(() -> {
            // Reading the record also clears it, so a second call reports "none".
            ApkInstaller.PendingInstall p = ApkInstaller.consumePendingInstall(context);
            // Example: expected 42 and current 42 or higher gives "installed", current 41 gives
            // "notInstalled", and expected 0 gives "unknown".
            String state = !p.pending ? "none"
                    : p.expectedVersionCode > 0
                    ? (p.currentVersionCode >= p.expectedVersionCode ? "installed" : "notInstalled")
                    : "unknown";
            InstallResult r = new InstallResult(state, p.currentVersionCode,
                    p.expectedVersionCode, p.launchedAt);
            post(() -> callback.onSuccess(r));
        });
    }

    /** 当前运行版本。可在主线程调；内部不走网络。 */
    public ApkInstaller.AppInfo getInstalledVersion() throws AppCenterException {
        // Runs synchronously on the caller's thread and maps failures the same way checkBlocking
        // does.
        try {
            return ApkInstaller.getAppInfo(context);
        } catch (Exception e) {
            throw new AppCenterException(AppCenterError.INVALID_CONFIGURATION,
                    "读取本机版本失败: " + e.getMessage(), e);
        }
    }

    // ------------------------------------------------------------- 自动检查

    /**
     * 启动自动检查。
     *
     * <p>语义：
     * <ul>
     *   <li>启动后延迟 {@code startupDelayMs} 触发首轮检查；</li>
     *   <li>之后每 {@code checkIntervalHours} 小时再触发一次，失败按退避时间重试；</li>
     *   <li>从后台回前台时，距上次成功检查超过 1 小时则立即检查。</li>
     * </ul>
     *
     * <p>可重复调用：已启动时只更新 listener。
     */
    public void startAutoCheck(AutoCheckListener listener) {
        // The listener is set before the running check, so a repeat call only swaps the listener.
        this.autoListener = listener;
        // Only the call that flips the flag from false registers the lifecycle callbacks and
        // schedules the first tick.
        if (autoRunning.getAndSet(true)) return;
        registerLifecycle();
        // schedule clamps this delay, so 0 waits 1 second.
        schedule(startupDelayMs);
    }

    public void stopAutoCheck() {
        // Clearing the flag first turns the schedule call of any tick still running on the
        // executor into a no-op. That tick still writes the policy, but it finds a null listener.
        autoRunning.set(false);
        autoListener = null;
        // Drops a tick that is waiting on the main handler.
        mainHandler.removeCallbacks(autoTick);
        unregisterLifecycle();
    }

    /** 停止自动检查，释放 executor + 反注册生命周期。 */
    public void shutdown() {
        // Tasks already queued still run; later check, download or install calls are rejected by
        // the shut-down executor.
        stopAutoCheck();
        executor.shutdown();
    }

    /**
     * Called from the main thread and the worker thread. Each call replaces any pending tick, so
     * at most one tick is queued.
     */
    private void schedule(long delayMs) {
        if (!autoRunning.get()) return;
        mainHandler.removeCallbacks(autoTick);
        // The delay is clamped to between 1 second and 1 hour. A 12-hour interval is therefore
        // reached in hourly hops, where each tick finds the interval unfinished and reschedules
        // the remaining time.
        mainHandler.postDelayed(autoTick, Math.max(1_000L, Math.min(delayMs, 60L * 60_000L)));
    }

    /**
     * 核心循环。在工作线程读写 policy，主线程仅做"调度"和"回调转发"。
     *
     * <p>契约：每次调用“至少”重排一个下一次的 timer（若 autoRunning == true），
     * 让循环不会自然死掉；只有 {@link #stopAutoCheck()} 才能终结它。
     */
    private void tick(boolean force) {
        // A tick posted before a stop exits here without queueing work.
        if (!autoRunning.get()) return;
        executor.execute(() -> {
            long now = System.currentTimeMillis();
            UpgradePolicy.State s = policy.read();

            // Example: the default 12 hours gives 43,200,000 ms.
            long interval = checkIntervalHours * 3_600_000L;
            // Example: a success 2 hours ago with a 12-hour interval schedules 10 hours, which
            // schedule clamps to 1 hour. A forced tick skips this gate.
            if (!force && s.lastSuccessAt > 0 && (now - s.lastSuccessAt) < interval) {
                schedule(interval - (now - s.lastSuccessAt));
                return;
            }
            // Only a failure's backoff holds a tick here; after a success the interval gate above
            // decides, so a forced tick is not held until the next interval.
            if (s.failures > 0 && s.nextAttemptAt > 0 && now < s.nextAttemptAt) {
                // Waits out the rest of the backoff that was stored with the last failure.
                schedule(s.nextAttemptAt - now);
                return;
            }

            try {
                UpgradeCheckResult r = checkBlocking();
                long done = System.currentTimeMillis();
                // A success resets the failure count and sets the next attempt one interval ahead.
                policy.write(new UpgradePolicy.State(done, 0, done + interval));
                // Rescheduling happens before the listener is notified, so the loop continues even
                // if the listener throws on the main thread.
                schedule(interval);
                if (r.hasUpdate) {
                    AutoCheckListener l = autoListener;
                    post(() -> { if (l != null) l.onUpdate(r); });
                }
            } catch (AppCenterException e) {
                // Consecutive failures are counted from the stored state; lastSuccessAt is kept so
                // the interval gate still measures from the last good check.
                int failures = s.failures + 1;
                long backoff = UpgradePolicy.backoffFor(failures);
                policy.write(new UpgradePolicy.State(s.lastSuccessAt, failures,
                        System.currentTimeMillis() + backoff));
                schedule(backoff);
                AutoCheckListener l = autoListener;
                post(() -> { if (l != null) l.onError(e); });
            }
        });
    }

    /**
     * Runs on the executor so the policy read cannot race with a tick.
     */
    private void onForeground() {
        if (!autoRunning.get()) return;
        executor.execute(() -> {
            UpgradePolicy.State state = policy.read();
            long now = System.currentTimeMillis();
            // Skips the check when the last success was within RESUME_THRESHOLD_MS; a
            // lastSuccessAt of 0 (never succeeded) always proceeds.
            if (state.lastSuccessAt != 0 && now - state.lastSuccessAt <= UpgradePolicy.RESUME_THRESHOLD_MS) return;
            // The queued tick is removed so the forced run replaces it. The forced run passes the
            // interval gate but can still be held by a failure backoff.
            mainHandler.removeCallbacks(autoTick);
            tick(true);
        });
    }

    private void registerLifecycle() {
        // Prevents double registration, which would double-count activity starts.
        if (lifecycleCallbacks != null) return;
        Application app = (Application) context.getApplicationContext();
        lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle s) {}
            @Override public void onActivityStarted(Activity a) {
                startedActivities++;
                // Only the change from no started activity to one matters; switching between
                // activities is ignored.
                if (startedActivities != 1) return;
                // The first such change after registration is the launch itself and is left to the
                // startup delay.
                if (!seenFirstStart) {
                    seenFirstStart = true;
                    return;
                }
                onForeground();
            }
            @Override public void onActivityResumed(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivityStopped(Activity a) {
                // Clamped at zero because activities already started before registration send
                // stops without matching starts.
                startedActivities = Math.max(0, startedActivities - 1);
            }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle s) {}
            @Override public void onActivityDestroyed(Activity a) {}
        };
        app.registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    private void unregisterLifecycle() {
        if (lifecycleCallbacks == null) return;
        ((Application) context.getApplicationContext()).unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        // seenFirstStart is not reset, so after a restart of auto-checking the first visible start
        // counts as a return to the foreground.
        lifecycleCallbacks = null;
        startedActivities = 0;
    }

    // ------------------------------------------------------------- HTTP

    private String resolveUrl(String pathOrUrl) throws AppCenterException {
        // Absolute URLs, such as a download URL on another host, are used as given; anything else
        // is appended to baseUrl.
        String url = (pathOrUrl.startsWith("http://") || pathOrUrl.startsWith("https://"))
                ? pathOrUrl : baseUrl + pathOrUrl;
        if (!allowInsecureHttp && !url.startsWith("https://")) {
            throw new AppCenterException(AppCenterError.INVALID_CONFIGURATION,
                    "必须使用 https（本地联调请显式 allowInsecureHttp(true)）：" + url);
        }
        return url;
    }

    private String httpPost(String url, String json) throws AppCenterException {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(checkTimeoutMs);
            conn.setReadTimeout(checkTimeoutMs);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Accept", "application/json");
            // The stream is closed before getResponseCode so the request body is complete when the
            // response is read.
            try (OutputStream out = conn.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                String err = readAll(conn.getErrorStream());
                // The status code is kept on the exception, and the error body is cut to 300
                // characters.
                throw new AppCenterException(AppCenterError.SERVER, code,
                        "服务端返回 " + code + (err.isEmpty() ? "" : "：" + truncate(err, 300)));
            }
            return readAll(conn.getInputStream());
        } catch (AppCenterException e) {
            // Rethrown unchanged so its kind and status survive; only transport IOExceptions
            // become NETWORK errors.
            throw e;
        } catch (IOException e) {
            throw new AppCenterException(AppCenterError.NETWORK, "网络错误: " + e.getMessage(), e);
        } finally {
            // The connection is released on every path, including errors.
            if (conn != null) conn.disconnect();
        }
    }

    private void httpDownload(String url, File dest, ProgressListener progress)
            throws IOException, AppCenterException {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(checkTimeoutMs);
            // Downloads get a read timeout of at least 60 seconds: the default 30,000 ms becomes
            // 60,000, while 90,000 stays as it is.
            conn.setReadTimeout(Math.max(checkTimeoutMs, 60_000));
            conn.setInstanceFollowRedirects(true);
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new AppCenterException(AppCenterError.DOWNLOAD_FAILED, code, "下载失败，HTTP " + code);
            }
            // -1 when the server sends no length, which keeps the percentage at -1.
            long total = conn.getContentLengthLong();
            try (InputStream in = conn.getInputStream();
                 OutputStream out = new FileOutputStream(dest)) {
                byte[] buf = new byte[BUFFER_SIZE];
                long done = 0;
                int lastReportedPct = -1;
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    done += n;
                    if (progress != null) {
                        // Example: 409,600 bytes done of 1,024,000 gives 40.
                        int pct = total > 0 ? (int) (done * 100 / total) : -1;
                        if (pct != lastReportedPct) {
                            lastReportedPct = pct;
                            // Copies are captured because the lambda runs later on the main thread
                            // while done keeps changing.
                            long finalDone = done;
                            long finalTotal = total;
                            post(() -> progress.onProgress(finalDone, finalTotal));
                        }
                    }
                }
                out.flush();
            }
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * A null stream, which getErrorStream can return, reads as "". Line breaks are dropped when
     * the lines are joined.
     */
    private static String readAll(InputStream in) throws IOException {
        if (in == null) return "";
        StringBuilder sb = new StringBuilder();
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) sb.append(line);
        }
        return sb.toString();
    }

    private void post(Runnable r) { mainHandler.post(r); }

    /**
     * Example: a value ending in three slashes loses all three, and a value made only of slashes
     * becomes "".
     */
    private static String trimTrailingSlash(String s) {
        int len = s.length();
        while (len > 0 && s.charAt(len - 1) == '/') len--;
        return s.substring(0, len);
    }

    /**
     * Only the last path segment is kept, so the file always lands directly in the update folder.
     * For example, "a/b\\app.apk" becomes "app.apk", and a name ending in "/" or in a "." or ".."
     * segment falls back to "update.apk".
     */
    private static String safeFileName(String fileName, String versionName) {
        // Without a name from the server, versionName "2.1" gives "update-2.1.apk", and a missing
        // versionName gives "update-latest.apk".
        String base = (fileName == null || fileName.trim().isEmpty())
                ? "update-" + (versionName == null || versionName.isEmpty() ? "latest" : versionName) + ".apk"
                : fileName.trim();
        int slash = Math.max(base.lastIndexOf('/'), base.lastIndexOf('\\'));
        if (slash >= 0) base = base.substring(slash + 1);
        return base.isEmpty() || base.equals(".") || base.equals("..") ? "update.apk" : base;
    }

    private static String truncate(String s, int max) {
        // Example: a 500-character error body keeps its first 300 characters plus "…".
        return s.length() <= max ? s : s.substring(0, max) + "…";
    }

    /** 链式 Builder。baseUrl 必填。 */
    public static final class Builder {
        private final Context context;
        private String baseUrl;
        private String identifier;
        private String arch;
        private boolean allowInsecureHttp;
        /**
         * Passed to both the connect and read timeouts of the check request; downloads raise the
         * read timeout to at least 60 seconds.
         */
        private int checkTimeoutMs = 30_000;
        private int checkIntervalHours = 12;
        private long startupDelayMs = 4_000L;
        private String updateFolder = "appcenter-updates";


        /**
         * Keeping the application context stops the long-lived instance from holding an Activity.
         */
        Builder(Context context) { this.context = context.getApplicationContext(); }


        /**
         * Not validated here; build rejects a null or blank value.
         */
        public Builder baseUrl(String baseUrl) { this.baseUrl = baseUrl; return this; }

        public Builder identifier(String identifier) { this.identifier = identifier; return this; }

        public Builder arch(String arch) { this.arch = arch; return this; }

        /** 允许明文 http，本地联调才开。 */
        public Builder allowInsecureHttp(boolean allow) { this.allowInsecureHttp = allow; return this; }

        public Builder checkTimeoutMs(int ms) { this.checkTimeoutMs = ms; return this; }

        /** 自动检查间隔（小时），默认 12 小时，最少 1 小时。 */
        public Builder checkIntervalHours(int h) { this.checkIntervalHours = h; return this; }

        /** 启动自动检查后首轮检查的延迟，默认 4 秒。 */
        public Builder startupDelayMs(long ms) { this.startupDelayMs = ms; return this; }

        /** APK 下载目录（相对 filesDir），默认 `appcenter-updates`。 */
        public Builder updateFolder(String folder) { this.updateFolder = folder; return this; }

        /**
         * Throws IllegalArgumentException when baseUrl is missing or blank.
         */
        public AppCenterUpgrade build() {
            return new AppCenterUpgrade(this);
        }
    }
}
