package com.example.yuewuyou;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
