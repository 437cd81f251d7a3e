/*
 * Called with the TrackMetadata that a metadata task produced.
 */
package com.Allelor.Sounds.Notification.Effects.Music.Ringtones;

public interface TrackMetadataCallback {
    void onTaskCompleted(TrackMetadata metadata);
}
