/*
 * Reads the player type stored under KEY_PLAYER_TYPE in the default shared preferences, giving
 * STREAM when nothing is stored.
 */
package com.renmevia.almuslim;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The audio screens' settings.
 */
public final class PodcastPreferences {

    static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException for a stored name that matches no PlayerType
        // constant.
        return PlayerType.valueOf(name);
    }
}
