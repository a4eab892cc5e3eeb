package com.talronor.mobile.treasuretag;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
