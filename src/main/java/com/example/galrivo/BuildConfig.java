package com.example.galrivo;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
