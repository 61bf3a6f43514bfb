package com.pritatia.siclient;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
