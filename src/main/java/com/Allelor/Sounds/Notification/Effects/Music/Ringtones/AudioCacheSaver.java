/*
 * Saves the in-memory cache map named by FILENAME to its file as a foreground service, then
 * broadcasts SAVED or ERROR within the app with FILENAME. The map must already be registered with
 * AudioCacheService; if it is not, nothing is written. onCreate puts up the shared cache
 * notification and onDestroy takes it down.
 */
package com.Allelor.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Foreground service that writes the map registered under FILENAME to that file, and reports SAVED
 * or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.Allelor.Sounds.Notification.Effects.Music.Ringtones.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the cache's foreground services, on the channel AudioCacheService makes.
     */
    static Notification notification(Context context) {
        // Posted on the "audio_cache" channel, which must exist before posting on Android 8 and
        // later.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setOngoing(true)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so the notification is up for the whole
        // write.
        startForeground(R.id.audio_download_notification, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // Stays ERROR when no map is registered or the write fails.
        String result = "ERROR";
        if (map != null) {
            try {
                map.write(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME is sent back, not the request's other extras.
        reply.putExtra(PREFIX + "extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        // true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }
}
