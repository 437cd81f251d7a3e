/*
 * Starts the Audio466421 activity twice under Robolectric and checks the playlist manager's local
 * broadcasts at each start. The first start has no saved file, so it must report NOT_LOADED, then
 * EXPANDED, then SAVED, show three rows and leave the playlist file behind. After that activity is
 * destroyed, a second start must report LOADED first and hold the same three items.
 */
package com.Allelor.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Prefix shared by every action the test listens for, so record is given full action names
     * built from it.
     */
    static final String MANAGER = "com.Allelor.Sounds.Notification.Effects.Music.Ringtones.Audio466421.PlaylistManager.broadcast.";

    static List<String> record(Host host, String... actions) {
        final List<String> seen = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // The default category lets broadcasts that carry it still match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the text after the last dot, so a full action name ending in
                // PLAYLIST_SAVED is stored as PLAYLIST_SAVED.
                seen.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        // The receiver keeps adding to this list after it is returned, so callers read it after
        // the broadcasts are sent.
        return seen;
    }

    @Test
    public void firstStartExpandsTheArraysAndTheNextLoadsTheSavedFile() {
        Host host = new Host();
        List<String> seen = record(host, MANAGER + "PLAYLIST_LOADED", MANAGER + "PLAYLIST_NOT_LOADED",
                MANAGER + "PLAYLIST_EXPANDED", MANAGER + "PLAYLIST_SAVED");
        ActivityController<Audio466421> first = Robolectric.buildActivity(Audio466421.class).setup();
        host.settle();
        // Only the first three entries are compared, so any later broadcasts do not affect this
        // check.
        assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", seen.subList(0, 3).toString());
        RecyclerView list = first.get().findViewById(R.id.recycler);
        assertEquals(3, list.getChildCount());
        assertEquals("Mid Beep", ((TextView) list.getChildAt(1)).getText().toString());
        assertTrue(host.app.getFileStreamPath("Audio466421_playlist.json").exists());

        first.pause().stop().destroy();
        host.settle();
        // Clearing makes index 0 the second activity's first broadcast.
        seen.clear();
        Audio466421 second = Robolectric.buildActivity(Audio466421.class).setup().get();
        host.settle();
        assertEquals("PLAYLIST_LOADED", seen.get(0));
        assertEquals(3, ((RecyclerView) second.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }
}
