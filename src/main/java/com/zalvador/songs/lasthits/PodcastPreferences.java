package com.zalvador.songs.lasthits;

import android.content.Context;

/**
 * Saved player settings.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The saved player type, STREAM when none is saved.
     */
    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // An unknown saved name makes valueOf throw IllegalArgumentException, so renaming a
        // PlayerType constant breaks saved settings.
        return PlayerType.valueOf(name);
    }
}
