package org.amnezia.vpn;

public final class BuildConfig {
    public static final String APPLICATION_ID = "app.corevpn.client";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "oss";
    public static final int VERSION_CODE = 2219;
    public static final String VERSION_NAME = "5.0.20.12";
    public static final boolean DEBUG = false;
    public static final boolean IS_PLAY_BUILD = false;
    public static final boolean CORE_ENROLLMENT_ENABLED = true;
    public static final boolean CORE_RECOVERY_KEYS_ENABLED = true;
    public static final boolean CORE_ACCOUNT_RECOVERY_ENABLED = true;
    public static final boolean CORE_MANAGED_PROFILES_ENABLED = true;
    public static final String CORE_ENROLLMENT_ORIGIN = "https://enroll-host.example";
    public static final String CORE_ENROLLMENT_RP = "enroll-host.example";
    public static final String CORE_ENROLLMENT_NATIVE_ORIGIN = "android:apk-key-hash:FTSR9wIDfiQoU5uS0KIng-NTe22khqwbPfwRC6Bu8z4";
}
