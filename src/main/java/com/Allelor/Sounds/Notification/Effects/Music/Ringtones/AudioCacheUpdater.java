/*
 * Writes one finished download into a cache file. It uses the map registered for
 * AUDIO_CACHE_FILENAME, otherwise the one on disk, otherwise an empty one when the file is
 * missing. It marks KEY as cached and DOWNLOADED under PATH's file name, then saves the map. It
 * runs in the foreground with the shared cache notification and replies with a broadcast within
 * the app.
 */
package com.Allelor.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Foreground service that records a download made for a cache file other than the current one:
 * KEY is cached at PATH in the map of AUDIO_CACHE_FILENAME, which is saved. Reports SAVED with
 * KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT, or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.Allelor.Sounds.Notification.Effects.Music.Ringtones.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_download_notification, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String path = intent.getStringExtra(PREFIX + "extra.PATH");
        String result = "SAVED";
        try {
            // A registered map is changed in place, so anything holding it sees the new entry at
            // once.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file means this is the first save, not an error.
                    map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                }
            }
            // Only the file name is stored; getPath later rebuilds the full path from the cache
            // folder.
            map.setFileName(key, new File(path).getName());
            map.setFlag(key, true);
            // setState reports the change to the map's status listener when one is set.
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            map.write(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent reply = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every request extra into the reply, so receivers get back all the fields they
        // sent.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        // true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }
}
