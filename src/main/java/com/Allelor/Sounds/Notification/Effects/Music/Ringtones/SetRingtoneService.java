/*
 * Runs on the IntentService worker thread and reads from its extras the item, an optional asset
 * folder and the sound type. It copies the audio into the matching public folder, registers the
 * copy with MediaStore and sets it as the system default for that type. The steps must run in this
 * order: MediaStore needs the copy's path, and the default needs the uri that the insert returns.
 * Success and failure both end in finish, which sends a local broadcast carrying the message and
 * shows the same message as a toast.
 */
package com.Allelor.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track to the public Ringtones, Notifications or Alarms folder, adds it to MediaStore
 * flagged for its type and makes it the default sound of that type.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra and broadcast action this service reads or sends is this prefix plus a short
     * name, so callers must build the same full names.
     */
    private static final String PREFIX = "com.Allelor.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type means ringtone; any value other than ringtone or notification gets the
        // alarm label and, below, the Alarms folder.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String typeName = getString(type == RingtoneManager.TYPE_RINGTONE ? R.string.ringtone
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.alarm_sound);
        try {
            String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // Failing to create the folder is raised as an IOException, so it ends in the error
            // broadcast.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            // The copy keeps the source's file name, so an existing file of that name in the
            // folder is truncated and overwritten.
            File copy = new File(dir, new File(item.uri).getName());
            // The folder only prefixes asset paths: folder "sounds" and uri "bell.mp3" open the
            // asset "sounds/bell.mp3", while a non-asset item is read from its uri as a file path.
            String assetPath = ((folder != null) && !folder.isEmpty()) ? folder + "/" + item.uri : item.uri;
            // Try-with-resources closes both streams, flushing the copy, before MediaStore is told
            // about the file.
            try (InputStream in = item.isAsset() ? getAssets().open(assetPath) : new FileInputStream(item.uri);
                 OutputStream out = new FileOutputStream(copy)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, copy.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type comes only from the extension, compared in lower case: "TONE.WAV"
            // gives audio/x-wav, and every other name gives audio/mpeg.
            values.put(MediaStore.MediaColumns.MIME_TYPE, copy.getName().toLowerCase().endsWith(".wav") ? "audio/x-wav" : "audio/mpeg");
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(copy.getAbsolutePath()), values);
            // A null insert result becomes an IOException so it is reported through the same error
            // path.
            if (uri == null) {
                throw new IOException("MediaStore refused " + copy);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            finish(new Intent(PREFIX + "RINGTONE_SET"), getString(R.string.ringtone_set, item.title, typeName));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            finish(new Intent(PREFIX + "ERROR"), getString(R.string.error_setting_ringtone, typeName, e.getMessage()));
        }
    }

    private void finish(Intent intent, final String message) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PREFIX + "MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        // The toast is posted to the main looper because onHandleIntent runs on a worker thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
