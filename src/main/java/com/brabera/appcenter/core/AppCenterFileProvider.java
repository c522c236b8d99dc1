package com.brabera.appcenter.core;

import androidx.core.content.FileProvider;

/**
 * SDK 自带的 FileProvider 子类，用于向系统安装器授予 APK 的内容 URI。
 *
 * authority 取值为 {包名} + {@link ApkInstaller#FILE_PROVIDER_SUFFIX}，
 * 与 ApkInstaller 的 FileProvider.getUriForFile 一致。
 */
public class AppCenterFileProvider extends FileProvider {
}
