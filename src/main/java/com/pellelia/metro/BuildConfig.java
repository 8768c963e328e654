package com.pellelia.metro;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
