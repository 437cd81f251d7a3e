/*
 * Plays one playlist at a time in a Service. onStartCommand maps the PLAY, PAUSE, STOP, PREV and
 * NEXT intents to play, pause, stop and playTrack, and a bound client reads the state and seeks
 * through the public getters. playTrack builds a new MediaPlayer for each track and prepares it
 * asynchronously; onPrepared starts it, onCompletion asks the Playlist for the next index, and
 * onError retries or gives up. Every state change goes through setState, which copies the state
 * into the playlist and broadcasts it locally. A PLAY for a playlist that is not loaded yet waits
 * in a static field until onPlaylistLoaded or onPlaylistExpanded delivers that playlist to the
 * live instance.
 */
package com.Allelor.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: assets under the playlist's folder, files and
 * remote uris. Bound by the activity and driven by the play, pause, stop, prev and next intents;
 * it reports its state through local broadcasts and stays in the foreground while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * setState copies this state into Playlist.playerState and broadcasts it by its name.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Every action, extra and broadcast name is built on this prefix, so senders and receivers
     * must build them the same way.
     */
    private static final String PREFIX = "com.Allelor.Sounds.Notification.Effects.Music.Ringtones.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String CHANNEL_ID = "audio_playback";
    /** How often a track is tried again after a player error before ERROR is reported. */
    static final int MAX_RETRIES = 3;

    /**
     * onError raises this on each retry and compares it with MAX_RETRIES.
     */
    int retryCount;

    /**
     * The live service, set in onCreate and cleared in onDestroy, so the static playlist callbacks
     * can reach it; while it is null a waiting PLAY is not played.
     */
    private static AudioService instance;
    /**
     * The PLAY intent held while its playlist loads; only one is kept, so a newer PLAY replaces an
     * older one.
     */
    private static Intent waitingPlayIntent;

    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    /**
     * Set when a transient focus loss paused playback, so the next focus gain resumes it; a
     * permanent loss clears it.
     */
    private boolean autoResume;
    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Notification channels exist only from Android O; on older versions the channel id given
        // to the builder has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only if it still points here, so a newer instance that was created before this
        // one's destroy is not lost.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch, so nothing happens.
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // The load runs only when the PLAY names both a playlist and a load intent and that
            // playlist is not the one already held; otherwise the current playlist plays at once.
            if ((playlistId != null) && (loadIntent != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
                // Waits for that playlist; onPlaylistLoaded or onPlaylistExpanded plays it
                waitingPlayIntent = intent;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent means no callback will come, so the waiting PLAY is
                    // dropped.
                    waitingPlayIntent = null;
                }
            } else {
                // A missing index gives -1, which asks play to use the playlist's current track.
                play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if ((ACTION_PREV.equals(action)) && (playlist != null)) {
            playTrack(playlist.previous());
        } else if ((ACTION_NEXT.equals(action)) && (playlist != null)) {
            playTrack(playlist.next(Playlist.AdvanceMode.MANUAL));
        }
        return START_NOT_STICKY;
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playWaiting(loaded);
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playWaiting(expanded);
    }

    /**
     * Called from the playlist manager's worker thread: plays the waiting PLAY on the main thread
     * once the playlist it named is there.
     */
    private static void playWaiting(final Playlist playlist) {
        // Posting to the main looper runs the playback calls on the main thread, where the rest of
        // the service runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Intent intent = waitingPlayIntent;
                // Plays only if a service exists, a PLAY is waiting and the new playlist's id
                // matches the one that PLAY named; any other playlist leaves the PLAY waiting.
                if ((instance != null) && (intent != null) && (playlist != null)
                        && playlist.id != null && playlist.id.equals(intent.getStringExtra(EXTRA_PLAYLIST_ID))) {
                    // Cleared before playing, so a second callback for the same playlist does not
                    // start it again.
                    waitingPlayIntent = null;
                    instance.setPlaylist(playlist);
                    instance.play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
                }
            }
        });
    }

    /**
     * Resumes a paused track when no other track is asked for, else plays the track at index (the
     * playlist's current one for -1).
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            // A current index out of range falls back to the first track; e.g. position -1 in a
            // five-track playlist plays index 0.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // Resumes only when paused, a player still exists and AudioItem.same matches the requested
        // item with the loaded one; any other case rebuilds the player.
        if ((state == PlaybackState.Paused) && (player != null) && AudioItem.same(currentItem, playlist.getItem(index))) {
            playlist.setCurrentIndex(index);
            startPlayer();
        } else {
            playTrack(index);
        }
    }

    private void playTrack(int index) {
        // An invalid index, such as -1 from next at the end with repeat off, stops playback.
        if ((playlist == null) || !playlist.isValidIndex(index)) {
            stop();
            return;
        }
        // The index and item are recorded before the player is built, so the broadcasts and the
        // notification show the new track.
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // The old player is released first; a late callback from it is ignored because onPrepared
        // and onCompletion compare against the current player.
        releasePlayer();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setState(PlaybackState.Preparing);
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED").putExtra(EXTRA_TRACK_INDEX, index));
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // Asset paths are relative to the playlist's folder when it has one; e.g. folder
                // "tones" and uri "a.mp3" open "tones/a.mp3".
                String path = ((folder != null) && !folder.isEmpty()) ? folder + "/" + currentItem.uri : currentItem.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // The descriptor can be closed once setDataSource has taken its file descriptor,
                // offset and length.
                descriptor.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
            // prepareAsync returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // A setup failure takes the same retry path as a player error.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    private void startPlayer() {
        // Focus is requested on every start, resumes included, before playback begins.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        setState(PlaybackState.Playing);
        // Being in the foreground keeps the service running while it plays and shows the
        // notification.
        startForeground(R.id.audio_playback_notification, buildNotification());
    }

    private void pause() {
        if ((player != null) && (state == PlaybackState.Playing)) {
            player.pause();
            setState(PlaybackState.Paused);
            // false keeps the notification shown while paused but lets the service leave the
            // foreground.
            stopForeground(false);
        }
    }

    private void stop() {
        releasePlayer();
        // Focus is given up so other apps can play; Stopped is broadcast only on a real change, so
        // a repeated stop sends nothing.
        audioManager.abandonAudioFocus(this);
        stopForeground(true);
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private Notification buildNotification() {
        Intent activityIntent = null;
        // The playlist can name the activity the notification opens; otherwise the app's launch
        // activity is used.
        if ((playlist != null) && (playlist.activityClassName != null)) {
            activityIntent = new Intent().setClassName(this, playlist.activityClassName);
        } else {
            activityIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        // The extra marks a launch from the notification; SINGLE_TOP reuses the activity if it is
        // already on top.
        activityIntent.putExtra("fromNotification", true);
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT gives one shared PendingIntent whose extras are
        // replaced on each build.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, activityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getNowPlayingText())
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The copy into the playlist is skipped while no playlist is set; the broadcast below
            // is still sent.
            playlist.playerState = newState;
        }
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name()));
    }

    private void broadcast(Intent intent) {
        // CATEGORY_DEFAULT is added so receivers whose filters require that category match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // A callback from a player that has since been replaced is ignored.
        if (mediaPlayer == player) {
            startPlayer();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if ((mediaPlayer == player) && (playlist != null)) {
            // AUTOMATIC applies the repeat mode, and -1 at the end of the list stops playback.
            int next = playlist.next(Playlist.AdvanceMode.AUTOMATIC);
            if (next == -1) {
                stop();
            } else {
                playTrack(next);
            }
        }
    }

    /**
     * Tries the track again up to MAX_RETRIES times, then reports ERROR and stops.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if ((playlist != null) && (retryCount < MAX_RETRIES)) {
            // Each retry rebuilds the player for the current index; e.g. with MAX_RETRIES 3 and a
            // count of 0, errors one to three retry and the fourth reports ERROR.
            retryCount++;
            playTrack(playlist.getCurrentIndex());
        } else {
            // A null item gives an empty title in the message.
            String title = (currentItem != null) ? currentItem.title : "";
            stop();
            broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE",
                    getString(R.string.error_playing_track, title)));
        }
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not called for
        // it.
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // A focus gain resumes only after a transient loss paused playback; autoResume is cleared
        // either way.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (autoResume && (state == PlaybackState.Paused)) {
                startPlayer();
            }
            autoResume = false;
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            autoResume = false;
            pause();
        } else if (state == PlaybackState.Playing) {
            autoResume = true;
            pause();
        }
    }

    public PlaybackState getState() {
        return state;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public boolean hasTrack() {
        // Preparing does not count as having a track, so position and duration are -1 until
        // playback starts.
        return (player != null) && ((state == PlaybackState.Playing) || (state == PlaybackState.Paused));
    }

    /**
     * The position in ms, -1 when there is no track.
     */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        // -1 when there is no track, as in getPosition.
        return hasTrack() ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        // True only while a remote item is playing.
        return isPlaying() && (currentItem != null) && currentItem.isRemote();
    }

    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        // The title, or the uri when the title is null or empty.
        return ((currentItem.title != null) && (currentItem.title.length() > 0)) ? currentItem.title : currentItem.uri;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void seekTo(int millis) {
        if (hasTrack()) {
            player.seekTo(millis);
            // The broadcast carries the requested position, not the one the player settles on.
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", millis));
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Falls back to the defaults while no playlist is set.
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Ignored while no playlist is set.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }
}
