package com.brabera.appcenter.core;

/** 日志输出接口。提供 Android 实现 {@link AndroidLog}，亦可注入自定义实现。 */
public interface AppLog {
    void info(String message);

    /**
     * throwable may be null; AndroidLog then logs the message alone.
     */
    void error(String message, Throwable throwable);
}
