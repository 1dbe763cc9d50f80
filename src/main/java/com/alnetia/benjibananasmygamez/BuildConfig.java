package com.alnetia.benjibananasmygamez;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
