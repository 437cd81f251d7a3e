/*
 * Fetches the SHOUTcast status page of a stream on a background thread and parses it into
 * TrackMetadata. doInBackground builds the page URL from the stream's scheme, host and port, reads
 * the whole body and hands the text to parse. An I/O or runtime failure, or a malformed page,
 * gives the shared empty instance.
 */
package com.Allelor.Sounds.Notification.Effects.Music.Ringtones;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page (7.html) of a SHOUTcast server, the host of a live stream: a body of
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,song title".
 */
public class StreamInfoTask extends MetadataTask {
    public StreamInfoTask(TrackMetadataCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(Object... params) {
        try {
            URL stream = new URL((String) params[0]);
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) status.openConnection();
            // Ten-second limits on connecting and on each read stop the task from waiting forever
            // on a silent server.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // SHOUTcast serves the status page only to browsers
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    page.write(buffer, 0, n);
                }
                // The bytes are decoded only after the full read, so a multi-byte character split
                // across two buffers still decodes whole.
                return parse(page.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            return TrackMetadata.empty();
        }
    }

    /**
     * The body tags are found in a lower-cased copy, so "<BODY>" also matches, but the fields are
     * cut from the original text so the title keeps its case.
     */
    static TrackMetadata parse(String page) {
        String lower = page.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        // A missing "<body>", or a "</body>" placed before it, gives the empty instance.
        if ((start == -1) || (end < start)) {
            return TrackMetadata.empty();
        }
        // The limit of 7 keeps commas inside the title: "5,1,9,50,4,128,Artist, Song" gives the
        // title "Artist, Song".
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            return TrackMetadata.empty();
        }
        try {
            TrackMetadata metadata = new TrackMetadata();
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.streamStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            metadata.streamTitle = fields[6].trim();
            return metadata;
        } catch (NumberFormatException e) {
            return TrackMetadata.empty();
        }
    }
}
