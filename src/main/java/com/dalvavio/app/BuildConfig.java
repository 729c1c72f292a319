package com.dalvavio.app;

/**
 * BuildConfig - Build type aur app info
 * ⚠️ Yahan changes mat karo — AppConfig.java mein karo
 */
public final class BuildConfig {

    public static final boolean DEBUG           = Boolean.parseBoolean("true");
    public static final String  APPLICATION_ID  = "com.dalvavio.app";
    public static final String  BUILD_TYPE      = "debug";
    public static final int     VERSION_CODE    = 1;
    public static final String  VERSION_NAME    = "1.0.0";
    public static final boolean DEBUG_MODE      = true;

    // AppConfig se sync
    public static final String APP_NAME         = AppConfig.APP_NAME;
    public static final String APP_URL          = AppConfig.APP_URL;
    public static final boolean ENABLE_MORPHO   = AppConfig.ENABLE_MORPHO;
    public static final boolean ENABLE_BIOMETRIC= AppConfig.ENABLE_BIOMETRIC;
    public static final boolean ALLOW_ZOOM      = AppConfig.ALLOW_ZOOM;
}
