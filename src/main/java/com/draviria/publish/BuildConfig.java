package com.draviria.publish;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
