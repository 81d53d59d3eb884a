/*
 * Holder's static field builds the only instance the first time Holder is used, and the private
 * constructor allows no other.
 */
package com.renmevia.almuslim;

/**
 * The app's preferences singleton, created once at start-up.
 */
public final class Preferences {

    public static final class Holder {
        public static final Preferences INSTANCE = new Preferences();
    }

    private Preferences() {
    }
}
