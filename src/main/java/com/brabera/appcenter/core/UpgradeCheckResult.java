/*
 * Immutable snapshot of one server upgrade-check response, built only through fromJson. Missing
 * fields fall back to false, 0 or null. String fields are trimmed, and blank text or the literal
 * text "null" becomes null, so callers only need to test strings against null.
 */
package com.brabera.appcenter.core;

import org.json.JSONObject;

/** 一次升级检测的结果。 */
public final class UpgradeCheckResult {
    /** 服务端是否判定有更新可用。 */
    public final boolean hasUpdate;
    /** 该版本是否强制更新（false=普通更新）。 */
    public final boolean isMandatory;
    /** 更新模式（原样透传）。 */
    public final int updateMode;
    public final String versionName;
    public final int versionCode;
    public final String changelog;
    public final String minOsVersion;
    public final String fileName;
    public final String artifactId;
    /** 安装包大小（字节）。 */
    public final long size;
    public final String sha256;
    /** 下载地址。 */
    public final String downloadUrl;
    /** 站外链接。 */
    public final String externalUrl;

    private UpgradeCheckResult(JSONObject json) {
        this.hasUpdate = json.optBoolean("hasUpdate", false);
        this.isMandatory = json.optBoolean("isMandatory", false);
        this.updateMode = json.optInt("updateMode", 0);
        // With a null fallback, optString returns null only for an absent key; a JSON null arrives
        // as the text "null", which trimToNull also turns into null.
        this.versionName = trimToNull(json.optString("versionName", null));
        this.versionCode = json.optInt("versionCode", 0);
        this.changelog = trimToNull(json.optString("changelog", null));
        this.minOsVersion = trimToNull(json.optString("minOsVersion", null));
        this.fileName = trimToNull(json.optString("fileName", null));
        this.artifactId = trimToNull(json.optString("artifactId", null));
        // 0 when absent, which ApkInstaller.verify treats as "skip the size check".
        this.size = json.optLong("size", 0);
        this.sha256 = trimToNull(json.optString("sha256", null));
        this.downloadUrl = trimToNull(json.optString("downloadUrl", null));
        this.externalUrl = trimToNull(json.optString("externalUrl", null));
    }

    static UpgradeCheckResult fromJson(JSONObject json) {
        return new UpgradeCheckResult(json);
    }

    /** 是否有更新且有可用的下载地址（downloadUrl）。 */
    public boolean hasDownload() {
        // An external link alone does not count; this needs hasUpdate and a non-empty downloadUrl.
        return hasUpdate && downloadUrl != null && !downloadUrl.isEmpty();
    }

    private static String trimToNull(String value) {
        if (value == null) return null;
        String trimmed = value.trim();
        return (trimmed.isEmpty() || "null".equals(trimmed)) ? null : trimmed;
    }
}
