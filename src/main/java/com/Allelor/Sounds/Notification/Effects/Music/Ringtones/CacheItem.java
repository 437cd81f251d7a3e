package com.Allelor.Sounds.Notification.Effects.Music.Ringtones;

/**
 * One entry of the audio cache: whether its file is there, its state, the file's name in the
 * cache folder and the stored playback progress.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * A single shared instance; every caller of empty() gets it, so changing its fields changes it
     * for all of them.
     */
    private static final CacheItem EMPTY = new CacheItem();

    boolean cached;
    CacheState state = CacheState.NONE;
    String localPath = "";
    int progress;

    static CacheItem empty() {
        return EMPTY;
    }
}
