/*
 * Robolectric tests of setting a track as the default ringtone, notification or alarm sound from a
 * row's long-press menu. The first request runs through a confirm dialog, the write-settings grant
 * and the storage permission, answered through the Host helpers. On success the default uri for
 * that type points to a media row whose file is a copy of the track in the folder for that type,
 * with the matching MediaStore flag set. Refusals and live streams leave the default unset, and a
 * request after a denied permission shows a rationale first.
 */
package com.Allelor.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private final Host host = new Host();

    private Audio466421 start() {
        Audio466421 activity = Robolectric.buildActivity(Audio466421.class,
                new Intent(host.app, Audio466421.class).putExtra("fromNotification", true)).setup().get();
        host.settle();
        return activity;
    }

    private void answerDialog(int button) {
        // The activity shows the support AlertDialog, so the latest dialog is cast to that class
        // before a button is clicked.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        host.settle();
    }

    private Uri defaultUri(int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
    }

    private void assertDefaultIsCopyOf(int type, String file, String flag, String folder) {
        // Reads the media row behind the default uri: DATA gives the copied file, which must have
        // the track's file name, sit in the named folder and hold over 1000 bytes, and the type's
        // flag column must be 1.
        try (Cursor row = host.app.getContentResolver().query(defaultUri(type), null, null, null, null)) {
            assertTrue(row.moveToFirst());
            File copy = new File(row.getString(row.getColumnIndex(MediaStore.MediaColumns.DATA)));
            assertEquals(file, copy.getName());
            assertEquals(folder, copy.getParentFile().getName());
            assertTrue(copy.length() > 1000);
            assertEquals(1, row.getInt(row.getColumnIndex(flag)));
        }
    }

    @Test
    public void eachSoundTypeBecomesTheDefaultThroughTheGrants() {
        Audio466421 activity = start();
        ShareInfoTest.choose(host, activity, 0, "Set as ringtone");
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        host.answerWriteSettings(activity, true);
        host.answerPermissions(activity, true);
        assertDefaultIsCopyOf(RingtoneManager.TYPE_RINGTONE, "chime_high.wav", MediaStore.Audio.Media.IS_RINGTONE, "Ringtones");
        assertEquals("High Chime is now your ringtone", ShadowToast.getTextOfLatestToast());

        // Once the dialog and grants have been answered, later requests copy and set the sound
        // with no further prompts.
        ShareInfoTest.choose(host, activity, 1, "Set as notification sound");
        assertDefaultIsCopyOf(RingtoneManager.TYPE_NOTIFICATION, "beep_mid.wav", MediaStore.Audio.Media.IS_NOTIFICATION, "Notifications");
        ShareInfoTest.choose(host, activity, 2, "Set as alarm sound");
        assertDefaultIsCopyOf(RingtoneManager.TYPE_ALARM, "buzz_low.wav", MediaStore.Audio.Media.IS_ALARM, "Alarms");
    }

    @Test
    public void refusedGrantsLeaveTheDefaultAsItWas() {
        Audio466421 activity = start();
        ShareInfoTest.choose(host, activity, 1, "Set as notification sound");
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        // Refusing write settings ends the flow before the storage permission is asked for.
        host.answerWriteSettings(activity, false);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        ShareInfoTest.choose(host, activity, 1, "Set as notification sound");
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        host.answerWriteSettings(activity, true);
        host.answerPermissions(activity, false);
        // Refusing storage leaves the notification default null.
        assertNull(defaultUri(RingtoneManager.TYPE_NOTIFICATION));

        // denied before, so the activity explains first; the rationale's OK asks again
        ShareInfoTest.choose(host, activity, 1, "Set as notification sound");
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Storage access is needed to save the sound.", ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        host.answerPermissions(activity, true);
        assertDefaultIsCopyOf(RingtoneManager.TYPE_NOTIFICATION, "beep_mid.wav", MediaStore.Audio.Media.IS_NOTIFICATION, "Notifications");
    }

    @Test
    public void aLiveStreamIsRefused() throws Exception {
        JSONObject item = new JSONObject().put("uri", "http://127.0.0.1:9/stream").put("title", "Radio").put("type", "LIVE_STREAM");
        // A fresh file holding one LIVE_STREAM item, so row 0 of the list is the stream.
        JSONObject file = new JSONObject().put("savedAt", System.currentTimeMillis()).put("id", "Audio466421/playlist_0")
                .put("items", new JSONArray().put(item));
        try (FileOutputStream out = host.app.openFileOutput("Audio466421_playlist.json", 0)) {
            out.write(file.toString().getBytes(StandardCharsets.UTF_8));
        }
        Audio466421 activity = start();
        ShareInfoTest.choose(host, activity, 0, "Set as alarm sound");
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        host.answerWriteSettings(activity, true);
        host.answerPermissions(activity, true);
        // The refusal comes only after every grant is given, and it leaves the alarm default null.
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(defaultUri(RingtoneManager.TYPE_ALARM));
    }
}
