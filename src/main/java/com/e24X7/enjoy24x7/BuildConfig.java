package com.e24X7.enjoy24x7;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
