package com.minolio.zbsmarthome;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
