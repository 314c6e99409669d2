package com.os.bkcfinder;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
