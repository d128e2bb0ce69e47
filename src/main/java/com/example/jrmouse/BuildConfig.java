package com.example.jrmouse;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.example.jrmouse";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "OSOTOGARI_Free_1.6.10.59_GA";

    public static final int VS_CODE = 59; // v1.6.10
    public static final int VS_MAJOR = 1;
    public static final int VS_MINOR = 6;
    public static final int VS_PATCH = 10;
    public static final String BUILD_NAME = "OSOTOGARI";
    public static final String BUILD_EDITION = "Free";
    public static final String BUILD_PREFIX = "GA";
    public static final int VERSION_CODE = VS_CODE;
}
