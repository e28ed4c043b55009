package com.solvalix.com;

import android.content.Context;
import android.preference.PreferenceManager;

// Reads the player settings from the default shared preferences.
public final class PodcastPreferences
{
    private PodcastPreferences()
    {
    }

    // The "player_type" preference (a PlayerType name), STREAM when absent or unknown.
    public static PlayerType getPlayerType(Context context)
    {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", null);
        for (PlayerType type : PlayerType.values())
        {
            // A missing preference gives a null name, which equals() never matches, so the lookup
            // falls through to STREAM; matching is case-sensitive.
            if (type.name().equals(name))
                return type;
        }
        return PlayerType.STREAM;
    }
}
