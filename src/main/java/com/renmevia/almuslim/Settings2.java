package com.renmevia.almuslim;

/**
 * The app's settings singleton, created once at start-up.
 */
public final class Settings2 {

    public static final class Holder {
        public static final Settings2 INSTANCE = new Settings2();
    }

    private Settings2() {
    }
}
