/*
 * Reads the tags of a remote track on a background thread through MediaMetadataRetriever and turns
 * them into TrackMetadata with the inherited fromTags. Any runtime failure gives the shared empty
 * instance.
 */
package com.Allelor.Sounds.Notification.Effects.Music.Ringtones;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file.
 */
public class RemoteInfoTask extends MetadataTask {
    public RemoteInfoTask(TrackMetadataCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(Object... params) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // params[0] must be the track's URL string; the header map is passed empty.
            retriever.setDataSource((String) params[0], new HashMap<String, String>());
            return fromTags(retriever);
        } catch (RuntimeException e) {
            return TrackMetadata.empty();
        }
    }
}
