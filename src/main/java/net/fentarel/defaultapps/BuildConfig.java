package net.fentarel.defaultapps;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
