/*
 * Fixed build constants describing a release, non-debug build: its build type, hash, application
 * id, SDK tag and version name and code.
 */
package com.ixlavio.global;

/**
 * <p>
 * Title: BuildInfo
 * </p>
 */

public final class BuildInfo {

    public static final String BUILD_TYPE = "release";
    public static final String BUILD_HASH = "82bd1be51_a8f95844";
    public static final String APPLICATION_ID = "com.ixlavio.global";
    public static final String FLAVOR = "";
    public static final String SDK_VERSION_TAG = "android_sdk_version_3_r59_compressed_lmmd";
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "1.0.0.2.62";
    public static final int VERSION_CODE = 62;
}
