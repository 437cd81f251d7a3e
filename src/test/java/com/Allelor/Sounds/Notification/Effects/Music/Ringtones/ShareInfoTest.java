/*
 * Robolectric tests of the share action and the track info dialog. Sharing from the options menu
 * or from a row's long-press menu starts an ACTION_SEND intent whose text names the current or
 * chosen track. Track info shows a row's title and description and stays up after recreation. For
 * a live stream it adds listener figures that StreamInfoTask parses from a status page, served
 * here by a local HttpServer. The choose helper is shared with RingtoneTest.
 */
package com.Allelor.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ShareInfoTest {
    private final Host host = new Host();

    private ActivityController<Audio466421> start() {
        ActivityController<Audio466421> controller = Robolectric.buildActivity(Audio466421.class,
                new Intent(host.app, Audio466421.class).putExtra("fromNotification", true)).setup();
        host.settle();
        return controller;
    }

    /** Long-presses a row and picks the context menu item with that title. */
    static void choose(Host host, Audio466421 activity, int row, String title) {
        // Rows are RecyclerView children by position, so only rows already laid out can be chosen.
        View view = ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row);
        assertTrue(view.performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // contentEquals compares the title whatever CharSequence class it is.
            if (title.contentEquals(((MenuItem) items.getItem(i)).getTitle())) {
                shadowOf(menu).clickOnItem(i);
                host.settle();
                return;
            }
        }
        throw new AssertionError("No " + title + " in the context menu");
    }

    private String shared(Audio466421 activity) {
        // Each call takes the next started activity from the shadow's queue, so it uses up one
        // intent, which must be a send.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void shareFromTheMenuAndFromARow() {
        Audio466421 activity = start().get();
        // Before any track is current, the share text reads Sound Effects.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Sound Effects", shared(activity));
        // Next while stopped makes the first track, High Chime, current, so the share names it.
        activity.findViewById(R.id.next).performClick();
        host.settle();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to High Chime", shared(activity));
        activity.findViewById(R.id.play).performClick();
        host.settle();
        // The short clock advances let playback start before next and before the share.
        host.advance(100);
        activity.findViewById(R.id.next).performClick();
        host.settle();
        host.advance(100);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Mid Beep", shared(activity));

        choose(host, activity, 2, "Share");
        assertEquals("Listening to Low Buzz", shared(activity));
    }

    @Test
    public void trackInfoOfEachRowSurvivesRotation() {
        ActivityController<Audio466421> controller = start();
        choose(host, controller.get(), 1, "Track info");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Mid Beep", dialogText(R.id.title_text));
        assertEquals("Three short 660 Hz beeps.", dialogText(R.id.description_text));
        // The stream info view stays hidden for a file track.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        ((android.support.v7.app.AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        assertFalse(dialog.isShowing());

        // The same dialog, shown for another row, shows that row's info
        choose(host, controller.get(), 2, "Track info");
        assertTrue(dialog.isShowing());
        assertEquals("Low Buzz", dialogText(R.id.title_text));
        assertEquals("A low 220 Hz buzz, one second long.", dialogText(R.id.description_text));

        // After recreation the latest dialog is showing and still holds the last row's info.
        controller.recreate();
        host.settle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Low Buzz", dialogText(R.id.title_text));
    }

    @Test
    public void trackInfoOfALiveStreamReadsItsServersStatusPage() throws Exception {
        // Port 0 binds a free port; the stream uri points at /stream on the same host and port,
        // and the status page is served at /7.html there.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // Body fields, by the assertions below: current listeners, status, peak, max, unique
            // listeners, bitrate, then the stream title; status 1 shows as online.
            byte[] page = "<html><body>5,1,12,100,4,128,Artist - Song</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        try {
            String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
            JSONObject item = new JSONObject().put("uri", uri).put("title", "Radio").put("type", "LIVE_STREAM");
            JSONObject file = new JSONObject().put("savedAt", System.currentTimeMillis()).put("id", "Audio466421/playlist_0")
                    .put("items", new JSONArray().put(item));
            try (FileOutputStream out = host.app.openFileOutput("Audio466421_playlist.json", 0)) {
                out.write(file.toString().getBytes(StandardCharsets.UTF_8));
            }
            Audio466421 activity = start().get();
            choose(host, activity, 0, "Track info");
            String eol = System.getProperty("line.separator");
            // The title view joins the track title and the stream title with a blank line, using
            // the platform line separator.
            assertEquals("Radio" + eol + eol + "Artist - Song", dialogText(R.id.title_text));
            assertEquals("Stream is online" + eol + "Listeners: 5 (4 unique)" + eol + "Peak listeners: 12" + eol
                    + "Max listeners: 100" + eol + "Bitrate: 128 kbps", dialogText(R.id.shoutcast_text));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aStatusPageIsParsedOrGivesEmptyMetadata() {
        // Everything after the sixth comma is the title, so the comma in A, B is kept.
        TrackMetadata metadata = StreamInfoTask.parse("<HTML><BODY>3,0,7,50,2,64,A, B</BODY></HTML>");
        assertEquals(3, metadata.currentListeners);
        assertEquals(0, metadata.streamStatus);
        assertEquals(2, metadata.uniqueListeners);
        assertEquals("A, B", metadata.getStreamTitle());
        // Only three fields, a field that is not a number, or no body all give the shared empty
        // instance, compared here by identity.
        assertTrue(StreamInfoTask.parse("<html><body>3,0,7</body></html>") == TrackMetadata.empty());
        assertTrue(StreamInfoTask.parse("<html><body>x,0,7,50,2,64,A</body></html>") == TrackMetadata.empty());
        assertTrue(StreamInfoTask.parse("Not found") == TrackMetadata.empty());
    }
}
