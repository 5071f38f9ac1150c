package com.garrotro.bonjovi;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The listener's playing settings, kept in the app's default shared preferences.
 */
public final class PodcastPreferences {

    static final String PLAYER_TYPE = "player_type";

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
