package com.valtaza.comehere;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
