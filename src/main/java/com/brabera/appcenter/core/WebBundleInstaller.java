package com.brabera.appcenter.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.File;
import java.io.IOException;

/**
 * Web 包安装器
 *
 * <p>多版本并存 + 握手 + 启动计数回滚流程：调用方把本地 zip 文件交给它，它负责校验、解压、
 * 登记 pending、等待握手，启动计数超过阈值自动回滚。
 *
 * <ul>
 *   <li>自身不访问网络；调用方自己拿到本地 {@link File}</li>
 *   <li>状态保存在 {@link SharedPreferences}（{@code AppCenterHot}），bundle 保存在
 *       {@code filesDir/appcenter/hot/bundles}</li>
 * </ul>
 *
 * <p>调用顺序：
 * <ol>
 *   <li>App 启动：调用 {@link #onBoot(WebRootSwitcher)}</li>
 *   <li>拿到待升级 zip 文件：调用 {@link #install(File, String, long, String, int)}</li>
 *   <li>切换：调 {@link #applyPending(WebRootSwitcher, String)}</li>
 *   <li>新 UI 可用：调 {@link #notifyReady()}</li>
 *   <li>回切内置：调 {@link #rollback(WebRootSwitcher)}</li>
 *   <li>清理多余旧版本：调 {@link #cleanup()}</li>
 * </ol>
 */
public class WebBundleInstaller {

    /** SharedPreferences 文件名 */
    private static final String HOT_PREFS = "AppCenterHot";

    /** 冷启动阈值：超过此值仍未拿到握手就回滚 */
    private static final int MAX_PENDING_BOOTS = 2;

    private static final String KEY_PENDING_ID = "pendingBundleId";
    private static final String KEY_APPLIED_ID = "appliedBundleId";
    private static final String KEY_PENDING_VERSION = "pendingVersion";
    private static final String KEY_APPLIED_VERSION = "appliedVersion";
    private static final String KEY_PENDING_SHELL = "pendingShellVersionCode";
    private static final String KEY_PENDING_BOOTS = "pendingBootCount";

    private static final String TAG = "[AppCenterUpgrade]";

    private final Context context;
    private final SharedPreferences prefs;
    private final AppLog log;

    /**
     * @param context          上下文（内部转 applicationContext）
     * @param log              日志转发
     */
    public WebBundleInstaller(Context context, AppLog log) {
        // Keep the application context so that holding this installer does not keep an Activity
        // alive.
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(HOT_PREFS, Context.MODE_PRIVATE);
        this.log = log;
    }

    /**
     * App 启动期调用：处理 pending bundle 计数 + 自动回滚 + 清理多余目录
     *
     * <h4>核对 pending 是否还对得上当前壳</h4>
     * <p>登记 pending 时的壳版本号和当前不一致 → 删除该 bundle、清除 pending 并清除 applied 路径。
     *
     * <h4>累计启动次数并检测回滚阈值</h4>
     * <p>boot 计数加 1，超过 {@link #MAX_PENDING_BOOTS} 仍未拿到握手 → {@link #rollback(WebRootSwitcher)}。
     *
     * <h4>清理多余目录</h4>
     * <p>除当前 applied / pending 之外的所有 bundle 一律清（含残留的 .stage 目录）。
     *
     * @param switcher 壳层实现
     */
    public void onBoot(WebRootSwitcher switcher) {
        int shellCode = currentShellVersionCode();
        String pid = prefs.getString(KEY_PENDING_ID, null);
        String active = switcher.getAppliedPath();

        // (1) 没有生效路径但 prefs 还记着 applied → 清残
        if ((active == null || active.isEmpty()) && prefs.getString(KEY_APPLIED_ID, null) != null) {
            prefs.edit().remove(KEY_APPLIED_ID).remove(KEY_APPLIED_VERSION).apply();
        }

        // All state changes happen before the cleanup at the end, so any bundle dropped here is no
        // longer protected and gets deleted.
        if (pid != null) {
            // The default is -1 when the key is absent. A pending record with no stored shell code
            // is discarded, unless reading the version also failed and returned -1.
            int registeredShell = prefs.getInt(KEY_PENDING_SHELL, -1);
            // (2) 核对 pending 是否还对得上当前壳
            if (registeredShell != shellCode) {
                log.info(TAG + " 壳版本变化（" + registeredShell + " → " + shellCode
                        + "），丢弃待生效 bundle " + pid);
                deleteBundle(pid);
                clearPending();
                switcher.clearAppliedPath();
            } else {
                // (3) 累计启动次数
                int boots = prefs.getInt(KEY_PENDING_BOOTS, 0);
                // install resets the count to 0. The first two boots store 1 and 2. On the third
                // boot next is 3, which is greater than 2, so rollback runs and the log reports 2.
                int next = boots + 1;
                if (next > MAX_PENDING_BOOTS) {
                    log.error(TAG + " bundle " + pid + " 连续 " + boots + " 次未握手，回滚到内置包", null);
                    // rollback wipes every pref, including the pending id, so the following
                    // cleanup deletes all bundles.
                    rollback(switcher);
                } else {
                    prefs.edit().putInt(KEY_PENDING_BOOTS, next).apply();
                }
            }
        }

        // (4) 清理多余的旧版本
        cleanup();
    }

    /**
     * 安装一个待升级的 web 包：校验（大小 + SHA256）→ 解压 → 校验入口存在 → 移入 bundle 目录
     * → 登记 pending。
     *
     * <h4>bundle 目录结构</h4>
     * <pre>
     * bundles/
     * +-- &lt;id&gt;.stage/  <-- 解压临时区（安装完成后立即清理）
     * +-- &lt;id&gt;/
     * |   `-- www/
     * `-- 旧 id/...     <-- 调 cleanup() 时被删除
     * </pre>
     *
     * <h4>zip 结构</h4>
     * <ul>
     *   <li>zip 根目录直接含 {@code index.html}</li>
     *   <li>zip 内含 {@code www/index.html}</li>
     *   <li>其它结构一律拒绝并抛 {@link IOException}</li>
     * </ul>
     *
     * @param zip              待安装 zip 文件（必须存在）
     * @param expectedSha256   期望 SHA256（十六进制）；为 null 或空字符串则跳过本步校验
     * @param expectedSize     预期字节数。{@code >0} 严格校验；否则跳过
     * @param name             bundle 名（用于 bundleId 和版本登记）
     * @param shellVersionCode 壳版本号，下次冷启动用来比对
     * @return bundleId（{@code "<时间戳>-<safeName(name)>"}）
     * @throws IOException 任意一步失败
     */
    public String install(File zip,
                          String expectedSha256,
                          long expectedSize,
                          String name,
                          int shellVersionCode) throws IOException {
        // A null path or a directory is rejected before any file is touched.
        if (zip == null || !zip.isFile()) throw new IOException("zip 不存在");
        // A size of 0 or less skips this check.
        if (expectedSize > 0 && zip.length() != expectedSize) {
            throw new IOException("大小不符：期望 " + expectedSize + "，实际 " + zip.length());
        }
        // SHA256 仅在 expectedSha256 非空时校验
        if (expectedSha256 != null && !expectedSha256.isEmpty()) {
            String actual = FileUtils.sha256Of(zip);
            // equalsIgnoreCase accepts upper-case or lower-case hex.
            if (!actual.equalsIgnoreCase(expectedSha256)) {
                throw new IOException("SHA256 不符：期望 " + expectedSha256 + "，实际 " + actual);
            }
        }

        // The millisecond clock keeps ids from repeated installs of the same name apart. The stage
        // and target deletes below clear any leftover with the same id.
        String bundleId = System.currentTimeMillis() + "-" + FileUtils.safeName(name);
        File staging = new File(bundlesDir(), bundleId + ".stage");
        // A stage left by an earlier crashed attempt is removed first. mkdirs returns false for a
        // directory that already exists.
        FileUtils.deleteRecursively(staging);
        if (!staging.mkdirs()) throw new IOException("无法创建临时目录: " + staging.getAbsolutePath());

        try {
            // Only extraction failures need cleanup here. The size and hash checks run before the
            // stage exists.
            ZipExtractor.extract(zip, staging);
        } catch (IOException e) {
            FileUtils.deleteRecursively(staging);
            throw e;
        }

        // 同时支持两种 zip 结构：
        //   1) zip 内含 www/ 子目录
        //   2) zip 根目录直接是 UI
        File wwwDir = new File(staging, "www");
        boolean hasWwwSubdir = new File(wwwDir, "index.html").isFile();
        boolean hasRootIndex = new File(staging, "index.html").isFile();
        // When both layouts are present, www/index.html wins. With only a root index.html, the
        // whole stage is used as the www directory.
        if (hasWwwSubdir) {
            // 已是 www/ 结构，直接用
        } else if (hasRootIndex) {
            // zip 根目录就是 UI：把 staging 自身当 wwwDir
            wwwDir = staging;
        } else {
            FileUtils.deleteRecursively(staging);
            throw new IOException("zip 内没有 index.html 或 www/index.html，不是有效的 Web 资源包");
        }

        File target = new File(bundlesDir(), bundleId);
        FileUtils.deleteRecursively(target);
        if (!target.mkdirs()) {
            FileUtils.deleteRecursively(staging);
            throw new IOException("无法创建 bundle 目录: " + target.getAbsolutePath());
        }
        if (!wwwDir.renameTo(new File(target, "www"))) {
            FileUtils.deleteRecursively(staging);
            FileUtils.deleteRecursively(target);
            throw new IOException("无法提交解压结果（rename 失败）");
        }
        FileUtils.deleteRecursively(staging);

        // Pending is registered only after the files are committed. An earlier pending id is
        // overwritten, and its directory is left for cleanup. The boot count starts again at 0.
        prefs.edit()
                .putString(KEY_PENDING_ID, bundleId)
                .putString(KEY_PENDING_VERSION, name == null ? "" : name)
                .putInt(KEY_PENDING_SHELL, shellVersionCode)
                .putInt(KEY_PENDING_BOOTS, 0)
                .apply();

        log.info(TAG + " 已就绪待生效: " + bundleId);
        return bundleId;
    }

    /**
     * 把 pending bundle 标记为 applied，并通过 switcher 切换到它的 www 目录。
     *
     * @param switcher  壳层实现
     * @param reloadTag 用于日志区分触发场景
     * @return true=已切换；false=无 pending、已切或目录丢失
     */
    public boolean applyPending(WebRootSwitcher switcher, String reloadTag) {
        String pid = prefs.getString(KEY_PENDING_ID, null);
        if (pid == null) return false;
        // The pending id equals the applied id after a switch until notifyReady clears it, so a
        // repeated call does nothing.
        if (pid.equals(prefs.getString(KEY_APPLIED_ID, null))) return false;

        File wwwDir = wwwDir(pid);
        // A missing directory clears only pending. The applied keys and the switcher are left as
        // they are.
        if (!wwwDir.isDirectory()) {
            log.error(TAG + " 待生效目录丢失: " + pid, null);
            clearPending();
            return false;
        }

        // Pending stays set after the switch, so onBoot keeps counting boots until notifyReady
        // confirms.
        prefs.edit()
                .putString(KEY_APPLIED_ID, pid)
                .putString(KEY_APPLIED_VERSION, prefs.getString(KEY_PENDING_VERSION, ""))
                .apply();
        switcher.applyBundle(wwwDir.getAbsolutePath());
        log.info(TAG + " 已切换到 bundle " + pid + "（" + reloadTag + "）");
        return true;
    }

    /**
     * 便捷方法：tag 默认 "后台切换"
     */
    public boolean applyPending(WebRootSwitcher switcher) {
        return applyPending(switcher, "后台切换");
    }

    /**
     * 通知"新 UI 真正可用"：清除 pending 状态并清理多余 bundle。
     *
     * @return true=有 pending 被确认；false=无 pending 或 pending 尚未切换
     */
    public boolean notifyReady() {
        // Applied is kept. cleanup then deletes every bundle except the applied one. A pending
        // bundle not yet applied stays pending: the ready came from the pages still in use.
        String pid = prefs.getString(KEY_PENDING_ID, null);
        if (pid == null || !pid.equals(prefs.getString(KEY_APPLIED_ID, null))) return false;
        clearPending();
        cleanup();
        return true;
    }

    /**
     * 回滚到内置包：删除 applied / pending 对应 bundle，清空所有状态，重置到内置包
     */
    public void rollback(WebRootSwitcher switcher) {
        String applied = prefs.getString(KEY_APPLIED_ID, null);
        String pending = prefs.getString(KEY_PENDING_ID, null);
        if (applied != null) deleteBundle(applied);
        if (pending != null) deleteBundle(pending);
        // clear wipes every key in the AppCenterHot file, not only the pending and applied keys.
        prefs.edit().clear().apply();
        switcher.resetToBuiltin();
        log.info(TAG + " 已回滚到内置包");
    }

    /** 当前生效状态 */
    public static final class Current {
        /** 是否走内置包 */
        public final boolean isBuiltin;
        /** 当前生效 bundleId（isBuiltin=true 时为 null） */
        public final String bundleId;
        /** 当前生效 bundle 的版本（isBuiltin=true 时为 null） */
        public final String version;
        Current(boolean isBuiltin, String bundleId, String version) {
            this.isBuiltin = isBuiltin;
            this.bundleId = bundleId;
            this.version = version;
        }
    }

    /** 当前 UI 版本状态 */
    public Current current(WebRootSwitcher switcher) {
        String active = switcher.getAppliedPath();
        if (active == null || active.isEmpty()) return new Current(true, null, null);
        String bundleId = prefs.getString(KEY_APPLIED_ID, null);
        // Builtin is reported when any of these is missing: the switcher path, the applied id, or
        // the directory on disk.
        if (bundleId == null || !new File(active).isDirectory()) return new Current(true, null, null);
        return new Current(false, bundleId, prefs.getString(KEY_APPLIED_VERSION, null));
    }

    /**
     * 删除除 applied 和 pending 之外的所有 bundle
     */
    public void cleanup() {
        // listFiles returns null when the path is not a directory or cannot be read.
        File[] entries = bundlesDir().listFiles();
        if (entries == null) return;
        String applied = prefs.getString(KEY_APPLIED_ID, null);
        String pending = prefs.getString(KEY_PENDING_ID, null);
        for (File e : entries) {
            String name = e.getName();
            // equals(null) is false, so a missing id protects nothing. Stage directories never
            // match an id and are deleted too.
            if (name.equals(applied) || name.equals(pending)) continue;
            if (FileUtils.deleteRecursively(e)) {
                log.info(TAG + " 清理多余 bundle: " + name);
            }
        }
    }

    // ------------ 内部辅助 ------------

    /** bundle 根目录（{@code filesDir/appcenter/hot/bundles}），不存在时尝试创建 */
    public File bundlesDir() {
        File dir = new File(new File(context.getFilesDir(), "appcenter/hot"), "bundles");
        // A failure is only logged, so callers may get a path that does not exist and fail later.
        if (!dir.exists() && !dir.mkdirs()) {
            log.error(TAG + " 无法创建热更新目录: " + dir.getAbsolutePath(), null);
        }
        return dir;
    }

    /** 单个 bundle 内的 www 子目录 */
    private File wwwDir(String bundleId) {
        return new File(new File(bundlesDir(), bundleId), "www");
    }

    private void deleteBundle(String bundleId) {
        FileUtils.deleteRecursively(new File(bundlesDir(), bundleId));
    }

    private void clearPending() {
        prefs.edit()
                .remove(KEY_PENDING_ID)
                .remove(KEY_PENDING_VERSION)
                .remove(KEY_PENDING_SHELL)
                .remove(KEY_PENDING_BOOTS)
                .apply();
    }

    private int currentShellVersionCode() {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // getLongVersionCode needs API 28. The int cast keeps only its low 32 bits.
                return (int) info.getLongVersionCode();
            }
            @SuppressWarnings("deprecation")
            int code = info.versionCode;
            return code;
        } catch (Exception e) {
            log.error(TAG + " 读取壳版本失败: " + e.getMessage(), e);
            // -1 is the failure value that onBoot compares against the stored shell code.
            return -1;
        }
    }
}
