package com.brabera.jwiot;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String APPLICATION_ID = "com.brabera.jwiot";
    public static final int VERSION_CODE = 19;
    public static final String VERSION_NAME = "0.1.19";
    public static final String API_BASE = "https://api.iot-platform.example";
    public static final String OIDC_ISSUER = "https://api.iot-platform.example";
}
