/*
 * Robolectric tests of Audio466421_PlaylistManager, the service that loads, saves, expands and
 * cancels work on the playlist held in a JSON file in app storage. Each outcome is reported as a
 * PlaylistStatus read through getStatus. The tests drive the manager through the activity's
 * refresh item and lifecycle, or call onStartCommand and onHandleIntent directly with intents
 * built from the action and extra prefixes. They write the file by hand to set up fresh, stale,
 * broken or empty cases, and compare the list StartTest.record returns with the expected manager
 * events in order.
 */
package com.Allelor.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The name passed in the FILENAME extra; the other tests write the activity's playlist to this
     * same file.
     */
    private static final String FILE = "Audio466421_playlist.json";
    /**
     * Full action names are this prefix plus LOAD, SAVE, EXPAND or CANCEL; the action prefix holds
     * an Audio466421 segment that the extra prefix lacks, and each must be kept as it stands.
     */
    private static final String ACTION = "com.Allelor.Sounds.Notification.Effects.Music.Ringtones.Audio466421.PlaylistManager.action.";
    private static final String EXTRA = "com.Allelor.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.";
    private final Host host = new Host();

    private Audio466421_PlaylistManager manager() {
        // Each call creates a new manager, so only static state, such as the playlist set through
        // setCurrentPlaylist, carries over between calls.
        return Robolectric.buildService(Audio466421_PlaylistManager.class).create().get();
    }

    private Intent intent(String action) {
        return new Intent(ACTION + action, null, host.app, Audio466421_PlaylistManager.class).putExtra(EXTRA + "FILENAME", FILE);
    }

    private PlaylistStatus status() {
        return Audio466421_PlaylistManager.getStatus(host.app);
    }

    private void write(String text) throws IOException {
        try (FileOutputStream out = host.app.openFileOutput(FILE, 0)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void refreshRebuildsTheListWhileTheAnimationRuns() {
        ActivityController<Audio466421> controller = Robolectric.buildActivity(Audio466421.class,
                new Intent(host.app, Audio466421.class).putExtra("fromNotification", true)).setup();
        host.settle();
        Audio466421 activity = controller.get();
        Toolbar toolbar = activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
        // Removing a track from the in-memory list shows that refresh rebuilds it: the count is
        // back to 3 afterwards.
        Audio466421_PlaylistManager.getCurrentPlaylist().items.remove(0);

        activity.onOptionsItemSelected(refresh);
        // The refresh item's action view is expanded while the work runs and collapsed once the
        // host settles.
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());

        List<String> seen = StartTest.record(host, StartTest.MANAGER + "PLAYLIST_LOADED");
        // After a stop and restart the list comes from the saved file, so only PLAYLIST_LOADED is
        // seen, with no expansion.
        controller.pause().stop().restart().start().resume();
        host.settle();
        assertEquals("[PLAYLIST_LOADED]", seen.toString());
    }

    @Test
    public void aFileOlderThanADayIsStaleAndTheListIsExpandedAgain() throws Exception {
        // savedAt is set two days back (86400000 ms is one day), which makes the file stale; the
        // manager reports it not loaded and expands the list to three tracks.
        JSONObject old = new JSONObject().put("savedAt", System.currentTimeMillis() - 2 * 86400000L)
                .put("id", "Audio466421/playlist_0").put("items", new org.json.JSONArray());
        write(old.toString());
        List<String> seen = StartTest.record(host, StartTest.MANAGER + "PLAYLIST_NOT_LOADED", StartTest.MANAGER + "PLAYLIST_EXPANDED");
        Audio466421 activity = Robolectric.buildActivity(Audio466421.class).setup().get();
        host.settle();
        assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED]", seen.toString());
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void loadFailuresAreReportedByStatus() throws Exception {
        // With no file the result is NOT_FOUND, unparsable text gives ERROR_LOADING, and saving a
        // null current playlist gives ERROR_SAVING.
        manager().onHandleIntent(intent("LOAD"));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        write("{ not json");
        manager().onHandleIntent(intent("LOAD"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        Audio466421_PlaylistManager.setCurrentPlaylist(null);
        manager().onHandleIntent(intent("SAVE"));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
    }

    @Test
    public void aWaitingPlayGetsTheExpandedListAndACancelEndsALoadOrAnExpansion() throws Exception {
        write(new JSONObject().put("savedAt", System.currentTimeMillis()).put("id", "x").put("items", new org.json.JSONArray()).toString());
        Audio466421_PlaylistManager manager = manager();
        // A CANCEL delivered through onStartCommand before the LOAD is handled makes the load end
        // as CANCELLED_LOADING; the order of the two calls matters.
        manager.onStartCommand(intent("CANCEL"), 0, 1);
        manager.onHandleIntent(intent("LOAD"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());

        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.id = "x";
        // An empty playlist with id x becomes current, so the expansion fills list x.
        Audio466421_PlaylistManager.setCurrentPlaylist(builder.build());
        manager = manager();
        Intent expand = intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio466421_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio466421_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio466421_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio466421_track_types);
        // a play that waits for list x gets the expanded tracks
        String prefix = "com.Allelor.Sounds.Notification.Effects.Music.Ringtones.";
        AudioService audio = host.service(AudioService.class);
        // The PendingIntent, a broadcast for the action none, only fills the PLAYLIST_LOAD_INTENT
        // extra; the PLAY is sent before the expansion and, once settled, the service holds three
        // tracks.
        audio.onStartCommand(new Intent(prefix + "audio.action.PLAY").putExtra(prefix + "extra.PLAYLIST_ID", "x")
                .putExtra(prefix + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getBroadcast(host.app, 0, new Intent("none"), PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        manager.onHandleIntent(expand);
        assertEquals(PlaylistStatus.EXPANDED, status());
        host.settle();
        assertEquals(3, audio.getPlaylist().getCount());
        // the cancel reaches the expander the manager holds
        manager.onStartCommand(intent("CANCEL"), 0, 2);
        // The second expansion, handled after that cancel, ends as CANCELLED_EXPANDING.
        manager.onHandleIntent(expand);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }
}
