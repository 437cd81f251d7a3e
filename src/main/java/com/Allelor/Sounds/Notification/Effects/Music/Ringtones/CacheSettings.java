package com.Allelor.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Static only; the private constructor blocks instances.
 */
final class CacheSettings {
    private CacheSettings() {}

    /**
     * The audio cache has no off switch in this app.
     */
    static boolean isEnabled() {
        return true;
    }
}
