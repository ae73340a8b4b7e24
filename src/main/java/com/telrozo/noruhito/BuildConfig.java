package com.telrozo.noruhito;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
