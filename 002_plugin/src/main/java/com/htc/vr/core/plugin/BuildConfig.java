package com.htc.vr.core.plugin;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.htc.vr.core.plugin";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String FLAVOR = "";
    public static final String VR_VERSION = "3.1.1 [Fri Jul 26 15:56:21 CST 2019]";
    public static final String VERSION_NAME = "3.1.1";
    public static final int VERSION_CODE = 3001001;
}
