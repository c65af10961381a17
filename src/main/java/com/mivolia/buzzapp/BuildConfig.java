package com.mivolia.buzzapp;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
