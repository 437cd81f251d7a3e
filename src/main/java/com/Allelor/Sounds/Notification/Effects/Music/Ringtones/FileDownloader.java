/*
 * Runs downloads in an IntentService, whose single worker thread handles queued intents in order.
 * onStartCommand records cancel times in a shared static map as soon as a cancel arrives, and
 * onHandleIntent checks that map before connecting and after every read. Each download streams
 * into a ".part" file that is renamed to the target path only after the copy completes. Every
 * outcome is sent as a local broadcast that copies the request's extras.
 */
package com.Allelor.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR. A CANCEL stops the download of its uri that was
 * requested before the cancel's TIMESTAMP.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.Allelor.Sounds.Notification.Effects.Music.Ringtones.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    private static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";

    /** The time of the last cancel of each uri. */
    private static final Map<String, Long> cancelledAt = new ConcurrentHashMap<>();

    /**
     * The name given to IntentService names its worker thread.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel is recorded here, as soon as it arrives, because a cancel handled in queue order
     * would run only after the download it targets had finished.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null) {
                // A cancel with no timestamp counts from now, so it stops every request for that
                // uri made up to this moment.
                cancelledAt.put(uri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A request is cancelled when it was made at or before the uri's last cancel; e.g. requested
     * at 1000 and cancelled at 1500 gives true, while a request at 2000 after that cancel runs.
     */
    private static boolean isCancelled(String uri, long requestedAt) {
        Long cancelTime = cancelledAt.get(uri);
        return (cancelTime != null) && (requestedAt <= cancelTime);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel still reaches the queue after onStartCommand has recorded it, and is skipped
        // here.
        if ((intent == null) || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        String path = intent.getStringExtra(EXTRA_TO_PATH);
        // A missing timestamp is 0, so any recorded cancel of the uri stops this request.
        long requestedAt = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
        // Bytes go to the .part file, and the file at path appears only once the copy is complete.
        File partFile = new File(path + ".part");
        HttpURLConnection connection = null;
        try {
            if (isCancelled(uri, requestedAt)) {
                broadcast("CANCELLED", intent, null);
                return;
            }
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 2xx becomes an IOException, which ends in the ERROR broadcast
            // below.
            if ((code < 200) || (code >= 300)) {
                throw new IOException("HTTP " + code + " for " + uri);
            }
            String contentType = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            if ((contentType != null) && (refused != null)) {
                // Only the media type before any parameters is compared, lower-cased; e.g.
                // "Audio/MPEG; charset=x" becomes "audio/mpeg".
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (refused.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " for " + uri);
                }
            }
            broadcast("DOWNLOADING", intent, null);
            // getContentLength is -1 when the server sends no length, and that -1 is passed on
            // unchanged as TOTAL_BYTES.
            long total = connection.getContentLength();
            long done = 0;
            long reported = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Checked once per buffer, so a cancel takes effect within one read of at most
                    // 16384 bytes.
                    if (isCancelled(uri, requestedAt)) {
                        // The stream is closed before the delete so the file is not held open; the
                        // later close by try-with-resources does no harm.
                        out.close();
                        partFile.delete();
                        broadcast("CANCELLED", intent, null);
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // Progress is limited to one broadcast per 65536 bytes; e.g. after 70000 bytes
                    // one PROGRESS reports 70000, and the next waits until 135536.
                    if (done - reported >= 65536) {
                        reported = done;
                        Intent progress = new Intent(intent).putExtra(PREFIX + "extra.PROGRESS_BYTES", done)
                                .putExtra(PREFIX + "extra.TOTAL_BYTES", total);
                        broadcast("PROGRESS", progress, null);
                    }
                }
            }
            File file = new File(path);
            // renameTo returns false instead of throwing, so a failure is turned into an
            // IOException here.
            if (!partFile.renameTo(file)) {
                throw new IOException("Cannot write " + path);
            }
            broadcast("DOWNLOADED", intent, null);
        } catch (IOException | RuntimeException e) {
            // Any failure removes the partial file; a file already at path is left as it was.
            partFile.delete();
            broadcast("ERROR", intent, e.getMessage());
        } finally {
            // The connection is closed on every path, including the early cancel return.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Sends the result with the request's extras (uri, path, cache file name, autoplay).
     */
    private void broadcast(String result, Intent request, String errorMessage) {
        Intent intent = new Intent(BROADCAST + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        if (errorMessage != null) {
            intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
