package com.renmevia.almuslim;

import android.app.Activity;

/**
 * Stand-in for the interstitial ad network, which is not rebuilt here. It shows no ad: its caller
 * sets whether an ad is ready and when the pending action runs (an InterstitialState), and reports
 * the ad closed or failed as the network would.
 */
public class StubInterstitialHelper extends InterstitialHelperBase {
    private int state = InterstitialState.ON_CLOSED_OR_FAILED;
    private boolean ready;
    private int shown;

    public void setState(int state) {
        this.state = state;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    /**
     * How many ads were shown.
     */
    public int getShownCount() {
        return shown;
    }

    public void close() {
        onAdClosed();
    }

    public void fail() {
        onAdFailed();
    }

    @Override
    protected boolean tryShow(Activity activity) {
        if (!isReadyFor(activity)) {
            return false;
        }
        shown++;
        ready = false;
        return true;
    }

    @Override
    protected int getState() {
        return state;
    }

    @Override
    protected boolean isReady() {
        return ready;
    }

    @Override
    protected boolean isReadyFor(Activity activity) {
        return ready && activity != null;
    }
}
