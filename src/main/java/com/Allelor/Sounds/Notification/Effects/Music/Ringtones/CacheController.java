/*
 * Declares a listener for changes in the cache state of a uri.
 */
package com.Allelor.Sounds.Notification.Effects.Music.Ringtones;

public interface CacheController {
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheState state);
    }
}
