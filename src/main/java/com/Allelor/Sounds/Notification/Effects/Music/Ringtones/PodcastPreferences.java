package com.Allelor.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

/**
 * Holds only static lookups. The private constructor keeps it from being instantiated.
 */
final class PodcastPreferences {
    private PodcastPreferences() {}

    /**
     * Tracks are always streamed by the player; there is no other player type to choose.
     */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
