/*
 * Background step of a metadata task: reads an asset track's tags through MediaMetadataRetriever
 * from the asset's descriptor. If the retriever fails, it returns empty metadata.
 */
package com.Allelor.Sounds.Notification.Effects.Music.Ringtones;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track.
 */
public class AssetInfoTask extends MetadataTask {
    public AssetInfoTask(TrackMetadataCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(Object... params) {
        // params[0] must be an AssetFileDescriptor; the task closes it on every path, including
        // failure.
        AssetFileDescriptor descriptor = (AssetFileDescriptor) params[0];
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // Offset and length are needed because an asset's descriptor points into a larger
            // packed file.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return fromTags(retriever);
        } catch (RuntimeException e) {
            return TrackMetadata.empty();
        } finally {
            try {
                descriptor.close();
            } catch (IOException ignored) {
            }
        }
    }
}
