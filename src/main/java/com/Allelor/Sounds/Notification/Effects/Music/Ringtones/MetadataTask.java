package com.Allelor.Sounds.Notification.Effects.Music.Ringtones;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads a track's metadata in the background and hands it to the callback.
 */
public abstract class MetadataTask extends AsyncTask<Object, Void, TrackMetadata> {
    private final TrackMetadataCallback callback;

    protected MetadataTask(TrackMetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onTaskCompleted(metadata);
    }

    /**
     * The file's own tags as "artist - title", or TrackMetadata.empty() when it has none.
     */
    static TrackMetadata fromTags(MediaMetadataRetriever retriever) {
        // The retriever is released in every case, so callers must not use it after this.
        try {
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            // Without a title, an artist alone still gives empty metadata.
            if ((title == null) || title.isEmpty()) {
                return TrackMetadata.empty();
            }
            TrackMetadata metadata = new TrackMetadata();
            metadata.streamTitle = ((artist != null) && !artist.isEmpty()) ? artist + " - " + title : title;
            return metadata;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
