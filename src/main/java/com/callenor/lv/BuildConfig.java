package com.callenor.lv;

public final class BuildConfig {
    public static final String BUILD_TYPE = "debug";
}
