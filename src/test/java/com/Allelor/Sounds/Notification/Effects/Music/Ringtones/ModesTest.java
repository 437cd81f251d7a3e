/*
 * Robolectric tests of the shuffle and repeat modes of the Audio466421 activity. Each test starts
 * the activity with the fromNotification extra set. It changes a mode through the indicator button
 * or the options menu, then checks the toast, the value in the activity's shared preferences, the
 * indicator's look, the checked menu item and how the AudioService steps through tracks. Each test
 * then destroys the activity and starts a new one, to check that the saved mode is read back into
 * the current playlist and the indicator.
 */
package com.Allelor.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.widget.ImageButton;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ModesTest {
    private final Host host = new Host();
    /**
     * The AudioService taken from this test's Host, so the tests can read the playlist, the
     * current item and the repeat mode from it directly.
     */
    private final AudioService service = host.service(AudioService.class);

    private ActivityController<Audio466421> start() {
        // setup runs the activity through create, start and resume; the host is settled afterwards
        // so that follow-up work is done before any assertion.
        ActivityController<Audio466421> controller = Robolectric.buildActivity(Audio466421.class,
                new Intent(host.app, Audio466421.class).putExtra("fromNotification", true)).setup();
        host.settle();
        return controller;
    }

    private void tap(Audio466421 activity, int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    private static String saved(Context context, String key) {
        // The file name must match the preferences file the activity writes PLAYLIST_MODE and
        // REPEAT_MODE to; an absent key gives null.
        return context.getSharedPreferences("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.AudioActivity",
                Context.MODE_PRIVATE).getString(key, null);
    }

    private static int icon(Audio466421 activity, int id) {
        // The Robolectric shadow gives the drawable resource id the button image was created from,
        // so icons can be compared with R.drawable constants.
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static boolean checked(Audio466421 activity, int id) {
        // Builds a throwaway menu from a PopupMenu anchored on the play button, inflates the
        // options menu into it and runs onPrepareOptionsMenu, so the checked state is whatever the
        // activity sets right now.
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.play)).getMenu();
        activity.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(id).isChecked();
    }

    @Test
    public void shuffleIndicatorShufflesTheServiceOrderAndIsSaved() {
        ActivityController<Audio466421> controller = start();
        Audio466421 activity = controller.get();
        ImageButton indicator = activity.findViewById(R.id.indicator_shuffle);
        // The filter before the tap is kept to show that the tint changes once shuffle is on.
        Object offTint = indicator.getColorFilter();
        tap(activity, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", saved(activity, "PLAYLIST_MODE"));
        assertNotEquals(offTint, indicator.getColorFilter());
        assertTrue(checked(activity, R.id.shuffle_mode_on));

        tap(activity, R.id.play);
        Playlist playing = service.getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playing.shuffleMode);
        int first = playing.shuffledItems.indexOf(service.getCurrentItem());
        tap(activity, R.id.next);
        // With three tracks, next moves one step through shuffledItems and the modulo wraps the
        // last position, e.g. first = 2 expects shuffledItems.get(0).
        assertEquals(playing.shuffledItems.get((first + 1) % 3), service.getCurrentItem());

        controller.pause().stop().destroy();
        // A new activity must restore SHUFFLE from storage into the current playlist and show the
        // same tint the first activity showed while on.
        Audio466421 restarted = start().get();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, Audio466421_PlaylistManager.getCurrentPlaylist().shuffleMode);
        assertEquals(indicator.getColorFilter(), ((ImageButton) restarted.findViewById(R.id.indicator_shuffle)).getColorFilter());

        // A RoboMenuItem carries only the id, which is all onOptionsItemSelected needs here; no
        // menu is shown.
        restarted.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
        assertEquals("SEQUENTIAL", saved(restarted, "PLAYLIST_MODE"));
        assertTrue(checked(restarted, R.id.shuffle_mode_off));
    }

    @Test
    public void repeatIndicatorCyclesTheModesAndTheMenuSetsThem() {
        ActivityController<Audio466421> controller = start();
        Audio466421 activity = controller.get();
        // From the starting mode the first tap gives ONE_TRACK; the later taps give ALL_TRACKS and
        // then OFF.
        tap(activity, R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(activity, R.id.indicator_repeat));
        assertEquals("ONE_TRACK", saved(activity, "REPEAT_MODE"));
        tap(activity, R.id.play);
        // Just past one track's length, ONE_TRACK has restarted the first track, High Chime,
        // rather than moving to the second.
        host.advance(Host.TRACK_MILLIS + 500);
        assertEquals("High Chime", service.getNowPlayingText());

        tap(activity, R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_black_24dp, icon(activity, R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertTrue(checked(activity, R.id.repeat_mode_all));
        tap(activity, R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());

        // Choosing from the menu saves the mode just as the indicator does, and the restarted
        // activity picks it up below.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        assertEquals("ONE_TRACK", saved(activity, "REPEAT_MODE"));
        controller.pause().stop().destroy();
        Audio466421 restarted = start().get();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, Audio466421_PlaylistManager.getCurrentPlaylist().repeatMode);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(restarted, R.id.indicator_repeat));
    }
}
