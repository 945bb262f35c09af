package com.garlebex.ichat2;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
