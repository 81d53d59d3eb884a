package com.renmevia.almuslim;

/**
 * Settings of this build: STORE names the app store it is made for (google, amazon or another
 * store's name).
 */
public final class BuildConfig {
    public static final String STORE = "google";

    private BuildConfig() {
    }
}
