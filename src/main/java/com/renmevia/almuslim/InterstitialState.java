/*
 * Int constants 0 to 3 naming when an interstitial's pending action runs; the private constructor
 * keeps the class from being instantiated.
 */
package com.renmevia.almuslim;

/**
 * When an interstitial's pending action runs: before the ad, after it is shown, once it is
 * closed, or once it is closed or has failed.
 */
public final class InterstitialState {
    public static final int BEFORE_SHOW = 0;
    public static final int AFTER_SHOW = 1;
    public static final int ON_CLOSED = 2;
    public static final int ON_CLOSED_OR_FAILED = 3;

    private InterstitialState() {
    }
}
