/*
 * Checked exception that tags a failure with an AppCenterError category and an optional HTTP
 * status; the shorter constructors all delegate to the four-argument one, passing status 0 when
 * none is given.
 */
package com.brabera.appcenter.core;

/** SDK 标准化异常：携带 {@link AppCenterError}、可选的 HTTP 状态码与可重试标记。 */
public class AppCenterException extends Exception {
    private final AppCenterError error;
    /**
     * 0 means no HTTP status was supplied.
     */
    private final int httpStatus;

    public AppCenterException(AppCenterError error, String message) {
        this(error, 0, message, null);
    }

    public AppCenterException(AppCenterError error, String message, Throwable cause) {
        this(error, 0, message, cause);
    }

    public AppCenterException(AppCenterError error, int httpStatus, String message) {
        this(error, httpStatus, message, null);
    }

    public AppCenterException(AppCenterError error, int httpStatus, String message, Throwable cause) {
        super(message, cause);
        this.error = error;
        this.httpStatus = httpStatus;
    }

    public AppCenterError getError() {
        return error;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    /**
     * Retry depends on the category alone, so a SERVER error carrying status 503 still returns
     * false.
     */
    public boolean isRetryable() {
        return error == AppCenterError.NETWORK;
    }
}
