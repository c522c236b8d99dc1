/*
 * Categories carried by AppCenterException; only NETWORK is treated as retryable there.
 */
package com.brabera.appcenter.core;

/** AppCenterException 的标准化错误分类。 */
public enum AppCenterError {
    INVALID_CONFIGURATION,
    NETWORK,
    SERVER,
    DOWNLOAD_FAILED,
    CHECKSUM_MISMATCH,
    PERMISSION_DENIED,
    INSTALL_FAILED,
    UNSUPPORTED_PLATFORM
}
