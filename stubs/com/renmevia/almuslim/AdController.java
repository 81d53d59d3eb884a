package com.renmevia.almuslim;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here. There is no ad network: the ad
 * container is left empty and hidden, and the other calls have nothing to do.
 */
public final class AdController {

    private AdController() {
    }

    public static void initialize() {
    }

    public static void update() {
    }

    public static void setupAds(Activity activity, LinearLayout adContainer) {
        if (adContainer != null) {
            adContainer.removeAllViews();
            adContainer.setVisibility(View.GONE);
        }
    }

    public static void onActivityRestarted() {
    }
}
