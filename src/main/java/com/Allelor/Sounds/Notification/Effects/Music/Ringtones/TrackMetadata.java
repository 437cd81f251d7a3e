package com.Allelor.Sounds.Notification.Effects.Music.Ringtones;

/**
 * What a metadata task read about a track: a stream server's figures and the title it plays.
 */
public class TrackMetadata {
    /**
     * Shared and mutable. Writing to the fields of what empty() returns would change every later
     * empty result.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata();

    int streamStatus;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String streamTitle = "";

    /**
     * The one shared instance that stands for "nothing was read".
     */
    static TrackMetadata empty() {
        return EMPTY;
    }

    /**
     * Never null, so callers can use the title directly.
     */
    public String getStreamTitle() {
        return (streamTitle != null) ? streamTitle : "";
    }
}
