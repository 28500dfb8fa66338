package com.melnetor.filtercollage;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
