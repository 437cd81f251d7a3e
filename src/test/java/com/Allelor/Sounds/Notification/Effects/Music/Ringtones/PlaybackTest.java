/*
 * Robolectric tests of playback driven from the Audio466421 activity and checked on the
 * AudioService. They cover starting a row, the play, pause, next, previous and stop controls,
 * seeking, the end of the list, retries after player errors, audio focus, auto-play on a fresh
 * start and the views after a restart. After each action the tests settle the host, and they
 * advance its clock so timed work, such as track ends and the blinking paused time, takes place.
 * The shipped tracks run High Chime, Mid Beep, Low Buzz in that order.
 */
package com.Allelor.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private final Host host = new Host();
    private final AudioService service = host.service(AudioService.class);

    /**
     * The intent decides auto-play: a plain intent starts playing the first track, while the
     * fromNotification extra used by startQuietly keeps the service stopped.
     */
    private ActivityController<Audio466421> start(Intent intent) {
        ActivityController<Audio466421> controller = Robolectric.buildActivity(Audio466421.class, intent).setup();
        host.settle();
        return controller;
    }

    private Audio466421 startQuietly() {
        return start(new Intent(host.app, Audio466421.class).putExtra("fromNotification", true)).get();
    }

    private static String text(Audio466421 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean visible(Audio466421 activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void tap(Audio466421 activity, int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    @Test
    public void tapOnARowPlaysItWithItsTitleTimesAndNotification() {
        Audio466421 activity = startQuietly();
        assertTrue(service.isStopped());
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(2).performClick();
        host.settle();
        // After 1.2 s of play the elapsed time reads 0:01, beside a total of 0:03.
        host.advance(1200);
        assertTrue(service.isPlaying());
        assertEquals("Low Buzz", text(activity, R.id.track_title));
        assertTrue(visible(activity, R.id.pause));
        assertFalse(visible(activity, R.id.play));
        assertEquals("0:03", text(activity, R.id.time_total));
        assertEquals("0:01", text(activity, R.id.time_current));
        // The foreground notification's content intent must reopen this activity with
        // fromNotification set, the same extra that keeps a start from auto-playing.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio466421.class.getName(), opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void buttonsAndMenuDriveTheServiceAndTheSeekBarSeeks() {
        Audio466421 activity = startQuietly();
        tap(activity, R.id.play);
        assertEquals("High Chime", text(activity, R.id.track_title));
        tap(activity, R.id.next);
        assertEquals("Mid Beep", service.getNowPlayingText());
        tap(activity, R.id.prev);
        assertEquals("High Chime", service.getNowPlayingText());

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the listener as a user drag to 2000 ms; the service position is checked in whole
        // seconds because it need not be exactly 2000.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.settle();
        assertEquals(2, service.getPosition() / 1000);
        assertEquals("0:02", text(activity, R.id.time_current));

        tap(activity, R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(visible(activity, R.id.play));
        // After one more second, four half-second samples must catch the current time visible
        // exactly twice, so while paused it alternates between shown and hidden.
        host.advance(1000);
        int blinks = 0;
        for (int i = 0; i < 4; i++) {
            host.advance(500);
            blinks += visible(activity, R.id.time_current) ? 1 : 0;
        }
        assertEquals("the paused time blinks", 2, blinks);
        tap(activity, R.id.play);
        assertTrue(service.isPlaying());
        // Resuming keeps the position set by the seek.
        assertEquals(2, service.getPosition() / 1000);

        // Stop from the menu stops the service and resets the time text, the seek bar and the
        // title.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.settle();
        assertTrue(service.isStopped());
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals(0, seekBar.getProgress());
        assertEquals("", text(activity, R.id.track_title));
    }

    @Test
    public void theListPlaysThroughAndStopsAtItsEndWithRepeatOff() {
        Audio466421 activity = startQuietly();
        tap(activity, R.id.play);
        // Two track lengths plus 500 ms lands inside the third track; one more track length passes
        // the end of the list, and with repeat off the service stops.
        host.advance(2 * Host.TRACK_MILLIS + 500);
        assertEquals("Low Buzz", service.getNowPlayingText());
        host.advance(Host.TRACK_MILLIS);
        assertTrue(service.isStopped());
        assertTrue(visible(activity, R.id.play));
    }

    @Test
    public void playerErrorsAreRetriedThenReported() {
        // ShadowMediaPlayer throws this IOException when the path is set as a data source; the
        // first playlist item is replaced with that path so that play reaches it.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/broken.wav"), new IOException("broken"));
        Audio466421 activity = startQuietly();
        Playlist playlist = Audio466421_PlaylistManager.getCurrentPlaylist();
        playlist.items.set(0, new AudioItem("/sdcard/broken.wav", "Broken", "", AudioItem.TrackType.FILE));
        tap(activity, R.id.play);
        // The service retries until retryCount equals MAX_RETRIES, then stops and puts the failure
        // text in the title view.
        assertEquals(AudioService.MAX_RETRIES, service.retryCount);
        assertTrue(service.isStopped());
        assertEquals("Unable to play Broken", text(activity, R.id.track_title));
    }

    @Test
    public void aTransientFocusLossPausesAndResumes() {
        Audio466421 activity = startQuietly();
        tap(activity, R.id.play);
        // The listener from the service's last focus request to the AudioManager, called directly
        // in place of the system.
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf((AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
    }

    @Test
    public void aFreshStartPlaysTheFirstOrTheAskedTrackButNotAfterRotation() {
        // AutoPlayTrack 1 starts the second track, Mid Beep, on a fresh start.
        ActivityController<Audio466421> controller = start(new Intent(host.app, Audio466421.class).putExtra("AutoPlayTrack", 1));
        assertEquals("Mid Beep", service.getNowPlayingText());
        // Stopping through the service's own stop action and then recreating the activity, as on
        // rotation, must not start playback again.
        host.app.startService(new Intent(service.getStopAction(), null, host.app, AudioService.class));
        host.settle();
        controller.recreate();
        host.settle();
        assertTrue(service.isStopped());

        controller.pause().stop().destroy();
        // A plain intent with no extras auto-plays the first track.
        start(new Intent(host.app, Audio466421.class));
        host.advance(100);
        assertTrue(service.isPlaying());
        assertEquals("High Chime", service.getNowPlayingText());
    }

    @Test
    public void aRestartedActivityShowsThePlayingTrack() {
        // Started without the extra, so it plays; the activity is stopped and restarted while the
        // service keeps playing, and on return it must show the pause button and the playing
        // track.
        ActivityController<Audio466421> controller = start(new Intent(host.app, Audio466421.class));
        controller.pause().stop();
        host.settle();
        host.advance(1000);
        controller.restart().resume();
        host.settle();
        Audio466421 activity = controller.get();
        assertTrue(visible(activity, R.id.pause));
        assertEquals("High Chime", text(activity, R.id.track_title));
        assertEquals("0:03", text(activity, R.id.time_total));
    }
}
