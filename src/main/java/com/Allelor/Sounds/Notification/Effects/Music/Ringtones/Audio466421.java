/*
 * Runs a music screen that shows one track list, drives a bound playback service and a bound cache
 * service, and lets a track be set as ringtone, notification sound or alarm sound. onStart binds
 * both services and registers local broadcast receivers. The connection callbacks then hand the
 * playlist to the playback service, pick the cache file and start a background check of cache
 * entries, and onStop undoes all of this. The playlist is either built directly from resource
 * arrays or loaded and expanded by a separate manager service, whose broadcasts replace the
 * playlist field. Shuffle and repeat modes live in shared preferences and are copied into both the
 * local and the service playlist, while sound requests pass a write-settings check and then a
 * storage permission check, with the pending kind and index held in two fields until a result
 * arrives.
 */
package com.Allelor.Sounds.Notification.Effects.Music.Ringtones;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * One instance serves as click listener for the control bar and as the adapter's track-selection
 * and context-menu listener, so every user action on the list or the controls is routed back into
 * the methods below.
 */
public class Audio466421 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackSelectionListener, PlaylistAdapter.TrackContextMenuListener {
    /**
     * Static, so one helper is shared by every instance; it is read only by isParentReachable.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    private static boolean firstRun = true;

    /**
     * Position of this class in the activity_000_classes resource array, found by name in
     * onCreate; stays -1 when no entry matches, and is passed to ActivityTitles.getTitle to build
     * the fallback share text.
     */
    int activityIndex = -1;

    /**
     * Last non-default background colour from onToolbarSwatchReady, applied to the control bar.
     */
    private int toolbarColor;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Mirror of the text in the title view, kept even while the view is missing so it can be saved
     * in the bundle; several branches compare it with the no_track string before overwriting the
     * title.
     */
    private String statusText;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Records that the refresh animation was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts the animation then, and the flag is saved under the
     * StartProgressWhenActionReady key.
     */
    private boolean refreshAnimating;

    /**
     * Kind of sound waiting for permission (1 ringtone, 2 notification, 3 alarm, -1 none); the
     * same number is also used as the permission request code, so onRequestPermissionsResult can
     * map the code back to a kind.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist index of the track waiting for permission, -1 when none; cleared together with the
     * kind on every denial, cancel or result.
     */
    private int pendingItemIndex = -1;

    /**
     * Replaced in onStart with the value read from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Starting tints only; applyThemeColors overwrites both once theme or toolbar colours are
     * known, accent for active controls and inactive for shuffle or repeat when they are off.
     */
    private int accentColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * Null until the options menu is built, and also when the refresh action was removed; the
     * refresh animation methods fall back on refreshAnimating in that case.
     */
    private MenuItem refreshMenuItem;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only when the playlist
     * is expandable.
     */
    private boolean needRefreshAction;

    /**
     * Content view of the track info dialog (id 2); onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * True while the track info dialog is open; its OK button and cancel both clear it, and
     * onCreate uses it to avoid an automatic playlist refresh after recreation.
     */
    boolean showingTrackInfo;

    /**
     * Scroll offset of the track info dialog, saved across recreation and restored by a post in
     * onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Track info text is kept in fields rather than in the dialog so it survives recreation
     * through the bundle; showTrackInfo writes them and onPrepareDialog reads them, showing a
     * section only when its string is non-empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose metadata is being fetched while the progress dialog (id 3) is shown; saved in
     * the bundle, and its presence on restore is what onCreate treats as a rotation.
     */
    AudioItem pendingTrackItem;
    /**
     * Metadata task in flight, cancelled by the progress dialog's cancel and by onDestroy;
     * showTrackInfo clears it when a result arrives.
     */
    MetadataTask trackInfoTask;

    /**
     * List shown in the recycler view; it may be a different object from the service's playlist
     * even when both describe the same list, so comparisons go through isSame.
     */
    private Playlist playlist;

    /**
     * True only on a fresh start that did not come from a notification; consumed at most once, by
     * the service connection or by updatePlaylistView, whichever finds both playlist and service
     * first.
     */
    private boolean startupAutoPlay;

    /**
     * One toast is created on first use and then reused, each message replacing the text of the
     * same toast.
     */
    private Toast toast = null;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Views below are looked up lazily and cached; seekBar and trackTitleView are cleared in
     * onStop so they are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Running cache check, started by the cache service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Taken from the binder when the connection arrives, and set back to null only in onDestroy.
     */
    private AudioService audioService;
    /**
     * serviceBound becomes true when the connection arrives, bindRequested when a bind has been
     * issued; onStart binds only when both are false, so a pending bind is not repeated.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches that gate the context menu items, the share context action and the share
     * toolbar item; all start true in this class.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Connection to the playback service; its connect callback is where a waiting auto-play
     * finally runs, since playTrack needs the service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // Control bar state is refreshed before any playlist work so the controls follow the
        // service even when the playlist is not loaded yet.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder; its reference yields the service, which can
            // still be null.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // A service already paused on this same list resumes the blinking current time the
            // screen had before it was recreated.
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    blinkWhilePaused();
                }
            }
            // The hand-over needs both sides; when the playlist is still loading,
            // PlaylistManagerReceiver does this work after the load broadcast.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases: the service holds a non-empty list that isSame matches, so this
                // screen adopts the service's own object and both share indexes and state; the
                // service holds another non-empty list, which is left playing untouched; or it
                // holds none or an empty one, which is replaced with this screen's list.
                if ((servicePlaylist != null) && (servicePlaylist.getCount() != 0)) {
                    if (playlist.isSame(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                // A track index from the launching intent wins over plain start-up play; both
                // flags are cleared after one play. Example: AutoPlayTrack extra 3 plays index 3
                // and resets autoPlayTrack to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startupAutoPlay = false;
                } else if (startupAutoPlay) {
                    playTrack(0);
                    startupAutoPlay = false;
                }
            }
            // Indicators are redrawn now that the service is available as a fallback source of the
            // modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }

    };

    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Connection to the cache service; it selects the cache file, may start a merge of the
        // per-activity file and then starts the cache check, in that order so the check reads
        // entries of the selected cache.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;
            // switch the service to the shared cache file, saving the one it had open
            String cacheFilename = "audio_cache.dat";
            // When a cache is already open under another name, an unnamed one is replaced directly
            // with the boolean argument true, while a named one is first saved and registered with
            // null before the switch; with no cache open the file is simply selected.
            if (cacheFilename.length() > 0) {
                if (audioCacheService.currentCache != null) {
                    if (!cacheFilename.equals(audioCacheService.currentFileName)) {
                        if ((audioCacheService.currentFileName == null) || (audioCacheService.currentFileName.length() <= 0)) {
                            audioCacheService.selectCache(cacheFilename, true);
                        } else {
                            audioCacheService.saveCache(audioCacheService.currentFileName);
                            AudioCacheService.registerCache(audioCacheService.currentFileName, null);
                            audioCacheService.selectCache(cacheFilename, false);
                        }
                    }
                } else {
                    audioCacheService.selectCache(cacheFilename, false);
                }
            }
            // hand this activity's own cache file to the loader to be merged and deleted
            String legacyFilename = "Audio466421_cache.dat";
            // The merge is requested only when the file is not flagged not-found and is not itself
            // the open cache, so the open file is never handed off for deletion.
            if ((legacyFilename.length() > 0) && !AudioCacheService.isNotFound(audioCacheService, legacyFilename)
                    && !legacyFilename.equals(audioCacheService.currentFileName)) {
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", legacyFilename);
                intent.putExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }
            // The task holds the activity in a field instead of as an inner class, and it must be
            // set before execute because doInBackground reads it at once.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio466421.this;
            cacheSyncTask.execute();
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Besides the flag, any pending cache request is dropped.
            cacheServiceBound = false;
            pendingRequest = null;
        }
    };
    private CacheController pendingRequest;
    /**
     * Track index from the AutoPlayTrack intent extra; -1 when absent, when auto-play is disabled,
     * or after it has been used.
     */
    private int autoPlayTrack = -1;

    /**
     * Each run flips the current time view between visible and invisible, so runs at a steady
     * interval make the paused time blink; nothing happens before the view has been found.
     */
    private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Starts false, so the first run hides the time and the second shows it again.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, it carries dialog work posted from metadata
     * callbacks back to that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Polls the service once a second while it plays; when playback stops it does not repost
     * itself, so the loop ends on its own and updatePlaybackUi restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            // A position of -1 means the service has none; the text then shows 0:00.
            int seekPos = audioService.getPosition();
            if (seekPos != -1) {
                seekBar.setProgress(seekPos);
                setCurrentTimeText(TimeFormatter.format(seekPos));
            } else {
                seekBar.setProgress(seekPos);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Builds the share text for a track as "title (artist, album, year)" using only the parts
     * present, then a space and the URI when the item has a link. Example: title Song, artist A,
     * year 1999 gives "Song (A, 1999)". Without a title the URI alone is used, and a null item
     * passes an empty string; every result is wrapped by the listening_to format string.
     */
    @SuppressWarnings("StringConcatenationMissingWhitespace")
    private String getListeningText(AudioItem item) {
        String curTrackString = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                // Parentheses are added only when at least one of the three extra parts is
                // present, and commas appear only between parts that exist.
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                // The space before the link is needed only when a title precedes it.
                if (item.hasLink()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                curTrackString = title;
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    curTrackString = uri;
                }
            }
        }
        return getString(R.string.listening_to, curTrackString);
    }

    /**
     * Entry point for a sound request after write-settings access is settled: records the pending
     * kind and index, then either sets the sound at once or asks for storage write permission.
     * With permission already granted it maps kind 1, 2 or 3 to the ringtone, notification or
     * alarm type and clears the pending values straight away.
     */
    private void setMediaWithPermission(int type, int index) {
        pendingPermissionRequest = type;
        pendingItemIndex = index;
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without the permission the result arrives later in onRequestPermissionsResult, which
        // reads the pending index kept here.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // The explanation dialog's OK requests permission with pendingPermissionRequest as the
            // code, so a later change to that field before OK would change which kind is set.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // the user denied the request before, so explain it first
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio466421.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    // Cancel and any other button both drop the pending request,
                                    // so a stale index cannot be reused later.
                                    default: {
                                        pendingPermissionRequest = -1;
                                        pendingItemIndex = -1;
                                    }
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // The kind doubles as the request code, so codes 1 to 3 route straight to the
                // matching case in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            switch (type) {
                case 1: setRingtone(index, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setRingtone(index, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setRingtone(index, RingtoneManager.TYPE_ALARM); break;
            }
            // Cleared after a direct set so a later unrelated result cannot replay this request.
            pendingPermissionRequest = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist; the answer comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. onCreate passes a day in milliseconds,
     * or 0 when a dialog is showing or a rotation was detected; onRestart always passes a day.
     */
    private void loadPlaylist(long maxAge) {
        Intent managePlaylistIntent = new Intent("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.Audio466421.PlaylistManager.action.LOAD", null,
                this, Audio466421_PlaylistManager.class);
        managePlaylistIntent.putExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME", "Audio466421_playlist.json");
        // The age limit is passed through unchanged; how the manager applies it is decided on its
        // side.
        managePlaylistIntent.putExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(managePlaylistIntent);
    }

    /**
     * Called from a metadata task callback, possibly off the main thread, so the dialog work is
     * posted to the handler. The task references are cleared first so a cancel on the progress
     * dialog no longer acts on the finished task.
     */
    @SuppressWarnings("StringConcatenationMissingWhitespace")
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so it is built fresh the
                    // next time track info is requested.
                    removeDialog(3);
                    String metadataString = "";
                    // Comparison is by identity with the shared empty instance, which the code
                    // passes on errors or for a known bad stream.
                    if ((metadata != null) && (metadata != TrackMetadata.empty())) {
                        String eol = System.getProperty("line.separator");
                        // A non-empty stream title is appended after a blank line. Example: item
                        // title Radio and stream title Song give "Radio", two line breaks, then
                        // "Song".
                        if (metadata.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + metadata.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines: online or offline from streamStatus, current and unique
                        // listeners, peak, maximum and bitrate, joined by the platform line
                        // separator.
                        metadataString = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = metadataString;
                    // Artist, album and year are emptied here so onPrepareDialog hides those
                    // sections; only title, stream status and description can appear for this
                    // path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog creates dialog 2 on first use and runs onPrepareDialog on every
                    // show, which reads the fields set just above, so they must be written first.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Records the text even when the view is missing, so it can still be saved and restored; the
     * view is looked up lazily and cached.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, then to the service's playlist, redraws the
     * indicator, stores the mode under PLAYLIST_MODE and shows an optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's list is changed in place even when it is a different list from the one
        // shown here.
        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = mode;
                if (mode == Playlist.ShuffleMode.SHUFFLE) {
                    // The local shuffled order is copied when the service list is empty or has the
                    // same size, so both show one order. Example: 10 shuffled local tracks and 10
                    // service tracks are copied; 12 service tracks trigger an independent shuffle.
                    boolean useCurrentOrder =
                            (playlist != null) && (playlist.shuffledItems != null) &&
                                    ((servicePlaylist.items == null) || (servicePlaylist.items.size() == 0) ||
                                            (playlist.shuffledItems.size() == servicePlaylist.items.size()));
                    if (useCurrentOrder) {
                        servicePlaylist.shuffledItems = new ArrayList<>(playlist.shuffledItems);
                    } else {
                        servicePlaylist.shuffle();
                    }

                }
            }
        }
        // The stored value is what getShuffleMode returns from now on, so the indicator, menu
        // checks and later playlists follow it.
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Shuffle on keeps the current drawable and tints it with the accent colour; every other mode
     * resets the shuffle drawable and applies the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Off uses the inactive tint; repeat all and repeat one use the accent, and repeat one also
     * swaps in the single-track icon so the two active modes differ.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is told through its setter while the local list's field is set directly; the
     * mode is then stored under REPEAT_MODE so getRepeatMode returns it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * OK and Cancel share one click listener that tells them apart by the button argument; the
     * cancel listener covers the dialog being dismissed without a button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The pause button shows only when the service plays and the list it plays is this one;
     * otherwise the play button shows. Exactly one of the two is visible after each call.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseButton = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Restored from and saved to the bundle; isNewHtml compares a stream URI with it before a
     * stream metadata fetch is started.
     */
    volatile String lastBadHtml;

    // true if the html differs from the last bad html
    private boolean isNewHtml(String html) {
        return ((html != null) && !html.equals(lastBadHtml));
    }

    /**
     * Resolves the name inside the cache service's directory; false when the cache service is not
     * bound or the name is null or empty. It is called from the background cache check.
     */
    private boolean localFileExists(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * From API 23 the settings permission is a special grant checked with canWrite; earlier
     * versions have no such check, so true is returned.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return android.provider.Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Records the pending request, then explains why write-settings access is needed before
     * leaving the app; OK opens the system screen for this package with request code 50, which
     * onActivityResult handles on return.
     */
    private void requestWriteSettings(int type, int index) {
        pendingPermissionRequest = type;
        pendingItemIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The package URI makes the system screen open on this app's
                                // entry.
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.Allelor.Sounds.Notification.Effects.Music.Ringtones"));
                                startActivityForResult(intent, 50);
                            } break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                            }
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    // hands the playlist to the service, keeping the track the service is currently on
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Stays true when the field playlist is the service's own object, in which case
                // the index is not re-matched.
                boolean sameData = true;
                if (playlist != servicePlaylist) {
                    if (playlist != null) {
                        // Otherwise the two lists count as the same data only when every listed
                        // field matches; a null field playlist counts as different.
                        sameData =
                                ObjectUtils.equal(servicePlaylist.sourceType, playlist.sourceType) &&
                                        ObjectUtils.equal(servicePlaylist.id, playlist.id) &&
                                        ObjectUtils.equal(servicePlaylist.name, playlist.name) &&
                                        ObjectUtils.equal(servicePlaylist.folder, playlist.folder) &&
                                        ObjectUtils.equal(servicePlaylist.shuffleMode, playlist.shuffleMode) &&
                                        ObjectUtils.equal(servicePlaylist.position, playlist.position) &&
                                        ObjectUtils.equal(servicePlaylist.repeatMode, playlist.repeatMode) &&
                                        ObjectUtils.equal(servicePlaylist.flags, playlist.flags) &&
                                        ObjectUtils.equal(servicePlaylist.items, playlist.items) &&
                                        ObjectUtils.equal(servicePlaylist.shuffledItems, playlist.shuffledItems);
                    } else {
                        sameData = false;
                    }
                }
                if (!sameData) {
                    // When the data differs and the service plays some other list, the service
                    // keeps that list and the method returns without handing anything over.
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the item the service
                    // plays; otherwise the playing item is searched in the new list, first with
                    // equals and then by URI ignoring case.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            // Example of the URI fallback: a playing item whose URI is "A.mp3"
                            // matches an entry with URI "a.mp3" at index 4, so index 4 becomes
                            // current in the new list.
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if ((newPlaylist.items != null) && (uri != null)) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index left at -1, or out of range, leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied from the service so list rows show what is actually
                // playing.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached for equal data, for a matched index, or when the service had no list at all.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * True only when both the service and the playlist exist and isSame matches them; this check
     * gates controls, broadcasts and seeking so the screen does not act on another list's
     * playback.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;
        if (audioService != null) {
            if ((playlist != null) && (playlist.isSame(audioService.getPlaylist()))) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Handles the return from the write-settings screen (code 50). The grant is read with
     * canWriteSettings rather than from resultCode; when granted and a request is pending, the
     * storage permission step follows, otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
            {
                boolean granted = canWriteSettings();
                if (granted) {
                    if ((pendingPermissionRequest != -1) && (pendingItemIndex != -1)) {
                        setMediaWithPermission(pendingPermissionRequest, pendingItemIndex);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingItemIndex = -1;
                }
            } break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Empty or null messages are ignored; otherwise the shared toast shows the new text.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Derives the active and inactive control colours and tints the control bar. -1 means no
     * swatch colour: the toolbar theme's control colour is used if that theme attribute exists,
     * otherwise accentColor keeps its previous value.
     */
    private void applyThemeColors(int swatchAccentColor) {
        int active = swatchAccentColor;
        if (active == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                active = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, themeId));
                accentColor = active;
            }
        } else {
            accentColor = active;
        }
        // The inactive colour is derived from the active one through the toolbar theme; without
        // that theme both colours are equal.
        active = accentColor;
        int inactive = active;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactive = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), active);
        }

        inactiveColor = inactive;
        // Play, pause, previous, next, title and both time labels get the active colour; shuffle
        // and repeat start inactive and updateShuffleIndicator or updateRepeatIndicator recolour
        // them when on.
        ImageView controlIcon = (ImageView) findViewById(R.id.play);
        if (controlIcon != null) {
            controlIcon.setColorFilter(active, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        controlIcon = (ImageView) findViewById(R.id.pause);
        if (controlIcon != null) {
            controlIcon.setColorFilter(active, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView control = (TextView) findViewById(R.id.track_title);
        if (control != null) {
            control.setTextColor(active);
        }
        control = (TextView) findViewById(R.id.time_current);
        if (control != null) {
            control.setTextColor(active);
        }
        controlIcon = (ImageView) findViewById(R.id.prev);
        if (controlIcon != null) {
            controlIcon.setColorFilter(active, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        controlIcon = (ImageView) findViewById(R.id.next);
        if (controlIcon != null) {
            controlIcon.setColorFilter(active, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        controlIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (controlIcon != null) {
            controlIcon.setColorFilter(inactive, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        controlIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (controlIcon != null) {
            controlIcon.setColorFilter(inactive, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        control = (TextView) findViewById(R.id.time_total);
        if (control != null) {
            control.setTextColor(active);
        }
    }

    /**
     * Checks the request in order: external storage mounted, playlist present, valid index, item
     * present, not a live stream, and for the ringtone type only, a phone radio. Each failure
     * shows a long toast; on success SetRingtoneService receives the item, the playlist folder and
     * the sound type.
     */
    private void setRingtone(int id, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(id)) {
                    item = playlist.getItem(id);
                }
                if (item != null) {
                    // Live streams are refused because they have no fixed file to copy; the toast
                    // names the requested sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are still allowed without a phone radio;
                        // only the ringtone type is refused.
                        if (!hasTelephony()) {
                            if (type == RingtoneManager.TYPE_RINGTONE) {
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Routes control bar clicks by view id. Play hands this list to the service and plays its
     * current index; previous and next go to the service only while it plays this list, otherwise
     * they just move the local current index and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist the track index extra is 0.
                    intent.putExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between sequential and shuffle, with a toast naming the new
                // state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles off, then one track, then all tracks, then off again; each step
                // shows a toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Looks the view up once and caches it; onStop does not clear this cached view.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Turns a RingtoneManager type into its display name; any other value throws. Callers pass
     * only the ringtone, notification or alarm type.
     */
    private String getRingtoneTypeName(int type) {
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default: {
                throw new java.lang.IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }
        return getString(stringId);
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * The menu item id carries the playlist index and the group id carries the action, as set up
     * in onTrackContextMenu, which adds groups 1, 2, 3, 4 and 6. Groups 1 to 3 set sounds, 4
     * shares, 6 shows track info, 11 downloads then plays, 12 downloads, 13 cancels a download, 14
     * and 15 play, 16 pauses, 17 stops, 18 rewinds and 19 deletes the cached file.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // An id of -1 carries no track index, so the item goes to the base class.
        int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 1:
            {
                // Each sound kind checks its feature switch, then takes the write-settings route
                // first when that access is missing; otherwise it goes straight to the storage
                // permission step.
                if(ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setMediaWithPermission(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
            } break;
            case 2:
            {
                if(notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setMediaWithPermission(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }
            } break;
            case 3:
            {
                if(alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setMediaWithPermission(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }
            } break;
            case 4:
            {
                // The share intent is started only when an item was found; the text falls back to
                // the activity title if the listening text is empty.
                Intent intent = null;
                if(shareEnabled) {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String curTrackString = getListeningText(item);
                            if (curTrackString.length() == 0) {
                                curTrackString = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, curTrackString);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            } break;
            // Track info only records the item and shows the progress dialog; onPrepareDialog for
            // id 3 starts the fetch.
            case 6: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        pendingTrackItem = item;
                        showDialog(3);
                    }
                }
            } break;
            // Download-then-play applies only to remote items that are not live streams.
            case 11: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if ((item != null) && item.isRemote()) {
                        if (!item.type.isLiveStream()) {
                            // Two fresh request codes keep both pending intents distinct from
                            // earlier ones, so extras from one request do not replace another's.
                            int requestIndex = RequestCodes.next();
                            Playlist requestPlaylist = playlist;
                            String requestTitle = item.title;
                            Intent playIntent = new Intent("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
                            if (requestPlaylist != null) {
                                playIntent.putExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_ID", requestPlaylist.id);
                            }
                            // The play intent names the playlist and the manager prefix and
                            // carries a pending intent that reloads the saved playlist, so the
                            // service can play the track after the download even without this
                            // screen.
                            playIntent.putExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_MANAGER_PREFIX", Audio466421_PlaylistManager.getPrefix());
                            if ((requestTitle != null) && (!requestTitle.isEmpty())) {
                                playIntent.putExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.TITLE", requestTitle);
                            }
                            Intent loadIntent = Audio466421_PlaylistManager.createLoadIntent(this, "Audio466421_playlist.json");
                            final String extraPlaylistLoadIntent = "com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_LOAD_INTENT";
                            playIntent.putExtra(extraPlaylistLoadIntent,
                                    android.app.PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            // The bound cache service gets the pending intent directly; unbound, a
                            // DOWNLOAD intent with AUTOPLAY true and the same pending intent
                            // starts the cache service instead.
                            android.app.PendingIntent pendingIntent = android.app.PendingIntent.getService(this, requestIndex, playIntent, 0);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            } break;
            // Plain download of a remote, non-live track; the unbound path sends AUTOPLAY false.
            case 12: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if ((item != null) && item.isRemote()) {
                        if (!item.type.isLiveStream()) {
                            Intent downloadIntent;
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(item.uri);
                            } else {
                                downloadIntent = new Intent("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
            } break;
            case 13: {
                // Cancel acts only while the cache service is bound and the entry is QUEUED or
                // DOWNLOADING; the FileDownloader gets the URI, a timestamp and the open cache
                // file name.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        String uri = item.uri;
                        if ((audioCacheService.currentCache != null) && (uri != null) && (uri.length() > 0)) {
                            CacheItem.CacheState state = audioCacheService.currentCache.getState(uri);
                            if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
                                Intent cancelIntent = new Intent("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.action.CANCEL", null,
                                        audioCacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFileName);
                                audioCacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
            } break;
            // Groups 14 and 15 both play the chosen track.
            case 14:
            case 15:
            {
                playTrack(index);
            } break;
            case 16:
            {
                // Pause and stop act only when the chosen index is the current track of the list
                // the service is playing; retries and auto-resume are reset first.
                if ((audioService != null) && (playlist != null)) {
                    boolean currentlyPlaying = playlist.isSame(audioService.getPlaylist());
                    if (currentlyPlaying && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            } break;
            case 17:
            {
                if ((audioService != null) && (playlist != null)) {
                    boolean currentlyPlaying = playlist.isSame(audioService.getPlaylist());
                    if (currentlyPlaying && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            } break;
            // Rewind seeks the playing track to 0 and clears its stored progress; for any other
            // track it only clears the stored progress when the cache service is bound, and the
            // list is redrawn only when something changed.
            case 18:
            {
                if ((audioService != null) && (playlist != null)) {
                    boolean refreshNeeded;
                    boolean currentlyPlaying = playlist.isSame(audioService.getPlaylist());
                    if (currentlyPlaying && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        refreshNeeded = true;
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                        }
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                        refreshNeeded = true;
                    } else {
                        refreshNeeded = false;
                    }
                    if (refreshNeeded) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } break;
            // Delete of the cached file goes through the bound service or, unbound, a DELETE
            // intent.
            case 19: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(item.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                    }
                }
            } break;

            default:
            {
                return super.onContextItemSelected(menuItem);
            }
        }
        // Every handled group reports the item as consumed.
        return true;
    }

    /**
     * Sets a playlist descriptor with a fixed id and the current modes as the manager's current
     * playlist, then asks the manager to build the tracks from four resource arrays and save the
     * result to the JSON file; the PLAYLIST_EXPANDED broadcast, or ERROR with ERROR_EXPANDING,
     * stops the refresh animation started here.
     */
    private void expandPlaylist() {
        android.content.Intent intent = new android.content.Intent("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.Audio466421.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio466421_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio466421/playlist_0";
        builder.sourceType = Playlist.SourceType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();

        Audio466421_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio466421_track_files);
        intent.putExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio466421_track_titles);
        intent.putExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio466421_track_descriptions);
        intent.putExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio466421_track_types);
        intent.putExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME", "Audio466421_playlist.json");
        intent.putExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Order matters: controls are inflated and wired, the list set up, this activity's index
     * found, saved state restored, auto-play decided, and only then the playlist built or loaded,
     * since loading reads the restored flags and building ends in updatePlaylistView, which reads
     * the auto-play fields.
     */
    @Override
    public void onCreate(Bundle inState) {
        super.onCreate(inState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio466421_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 keeps the id the control layout declares, which
            // onToolbarSwatchReady later looks up.
            controlsStub.setInflatedId(-1);
            View loadedControls = controlsStub.inflate();
            if (loadedControls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached because their visibility is switched often; the other buttons
        // are only wired here.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells the recycler that adapter changes do not resize the view itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        {
            // Matches the full class name against the package name, a dot and each array entry.
            // Example: package p and entry Audio466421 give p.Audio466421; the first match sets
            // the index.
            if (activityIndex == -1) {
                String[] activityClassNames =
                        getResources().getStringArray(R.array.activity_000_classes);
                String baseClassName = this.getClass().getName();
                //noinspection StringConcatenationMissingWhitespace
                String packagePrefix = getPackageName() + ".";
                for (int activityIdx = 0, numActivities = activityClassNames.length; activityIdx < numActivities; activityIdx++) {
                    String activityName = activityClassNames[activityIdx];
                    //noinspection StringConcatenationMissingWhitespace
                    String activityClassName = packagePrefix + activityName;
                    if (baseClassName.equals(activityClassName)) {
                        activityIndex = activityIdx;
                        break;
                    }
                }
            }
        }

        // Becomes true only when a track info fetch was under way when state was saved.
        boolean isRotated = false;
        if (inState != null) {
            showingTrackInfo = inState.getBoolean("ShowingTrackInfo");
            lastBadHtml = inState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) inState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                isRotated = true;
            }
            trackInfoTitle = inState.getString("TrackInfoTitle");
            trackInfoAlbum = inState.getString("TrackInfoAlbum");
            trackInfoArtist = inState.getString("TrackInfoArtist");
            trackInfoYear = inState.getString("TrackInfoYear");
            trackInfoShoutcast = inState.getString("TrackInfoShoutcast");
            trackInfoDescription = inState.getString("TrackInfoDescription");
            trackInfoScrollY = inState.getInt("TrackInfoScrollY", 0);
            statusText = inState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = inState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = inState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = inState.getBoolean("PlaylistIsExpandable");
        }

        // Auto-play is disabled when the screen is opened from a notification, and also whenever
        // saved state exists, so recreation never restarts playback.
        boolean disableAutoStart = false;
        Intent activityIntent = getIntent();
        if (activityIntent != null) {
            autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            if (activityIntent.getBooleanExtra("fromNotification", false)) {
                disableAutoStart = true;
            }
        }

        startupAutoPlay = !disableAutoStart && (inState == null);
        if (!startupAutoPlay) {
            autoPlayTrack = -1;
        }

        // When the manager has no playlist yet, an expandable list is loaded from its saved file,
        // while a fixed list is built here from the resource arrays and shown at once.
        if (!Audio466421_PlaylistManager.isInitialized(this)) {
            playlistIsExpandable = Playlist.isExpandable(this);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // A zero age is passed while a dialog is up or a rotation happened.
                boolean autoRefresh =
                        !showingTrackInfo && !isRotated;
                loadPlaylist(autoRefresh ? DateUtils.DAY_IN_MILLIS : 0);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio466421/playlist_0";
                builder.source = Playlist.Builder.PlaylistSource.ASSETS;
                Resources res = getResources();
                builder.setTracks(
                        res.getStringArray(R.array.Audio466421_track_files),
                        res.getStringArray(R.array.Audio466421_track_titles),
                        res.getStringArray(R.array.Audio466421_track_descriptions),
                        res.getStringArray(R.array.Audio466421_track_types));
                builder.sourceType = Playlist.SourceType.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                updatePlaylistView();
            }
        } else {
            // When the manager already holds a playlist, the expandable flags are recomputed only
            // on a fresh start, since the bundle restored them otherwise.
            if (inState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this);
            }
            // A load or expand still running in the manager shows the refresh animation, which its
            // broadcast will stop.
            boolean isLoading = Audio466421_PlaylistManager.isLoading(this);
            if (isLoading) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        {
            // Records the display rotation once the layout is set up.
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            if (display != null) {
                lastRotation = display.getRotation();
            }
        }

        // -1 selects the theme colours until the toolbar swatch arrives.
        applyThemeColors(-1);

    }

    /**
     * Builds the track info dialog (id 2) around an inflated view and the indeterminate progress
     * dialog (id 3); other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Both OK and cancel clear the flag so the dialog is not reopened after
                        // recreation.
                        showingTrackInfo = false;
                    }
                })
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
            }
            break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel stops the fetch and removes the dialog so it is recreated next
                        // time; with no task running the cancel does nothing more.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;
            default: {
                dialog = super.onCreateDialog(id);
            }
            break;
        }
        return dialog;
    }

    /**
     * The share item is pinned to the toolbar when enabled and removed otherwise; the refresh item
     * is kept only for expandable lists, and a refresh animation requested before the menu existed
     * starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Returns the base class's result for the inflated menu, with the last argument false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {return false;}

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio466421_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Reachability of the parent screen is answered by the shared navigation helper for this
     * activity.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {return false;}


    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata fetch and drops the pending item and the service reference; binding and
     * receivers were already released in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts while the screen is
     * started; it takes no action on them.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Turns playback service broadcasts into control bar updates; every broadcast is ignored while
     * the service plays a list other than this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) return;
            if ("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.STATE");
                // The state extra must hold the exact name of a PlaybackState constant, since
                // valueOf throws otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button and resets progress and time to zero, ready
                    // for the new track.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    } break;
                    // Playing re-reads duration and position from the service and stops any pause
                    // blink.
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                    } break;
                    // Paused swaps back to the play button and blinks the time.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        blinkWhilePaused();
                    } break;
                    // Stopped resets progress, time and buttons and blanks the title, unless it
                    // already shows the no-track text.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    } break;
                }
                // Every state change redraws the list so row indicators match the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are skipped while the seek bar is not cached.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.NOW_PLAYING_TEXT");
                // Empty text turns into the no-track string; while stopped the title is blanked
                // instead, matching the Stopped case.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR".equals(action)) {
                // Errors from the service are shown in place of the track title.
                String message = intent.getStringExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Applies playlist manager results to this screen: loaded and expanded playlists replace the
     * field, a missing saved list triggers an expansion, and an expansion error stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.Audio466421.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field changes: the service should follow when it has no list
                // or holds the old one.
                boolean needSync = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSame(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The new list takes the stored modes, is synced with the service, shown, redrawn
                // in the indicators and saved.
                Playlist newPlaylist = Audio466421_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // Even after syncServicePlaylist, a service that was following the old list is
                    // forced onto the new object.
                    if (needSync) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlaybackUi();
                    // A paused service on this list resumes the blinking time, as on connection.
                    if ((audioService != null) && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            blinkWhilePaused();
                        }
                    }
                }
            } else if ("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.Audio466421.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist exists yet, so it is built from the resource arrays.
                expandPlaylist();
            } else if ("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.Audio466421.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.Audio466421.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, except the list is not saved here, since the expand
                // request already asked the manager to save.
                boolean needSync = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSame(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio466421_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (needSync) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Runs whether or not a playlist arrived, so the animation cannot stay on.
                stopRefreshAnimation();
            } else if ("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.Audio466421.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateStatus = intent.getStringExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.STATUS");
                if (stateStatus != null) {
                    // The status extra must name a PlaylistStatus constant; only an expansion
                    // error has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(stateStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Saves the scroll position, player state and current track before the screen may be
     * destroyed.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Whether the playlist comes from the manager rather than from fixed arrays; saved and
     * restored through the bundle.
     */
    private boolean playlistIsExpandable;

    /**
     * On return to an expandable list, an EXPANDED status expands again and a SAVED status reloads
     * with a day's age limit; other statuses leave the list as is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistIsExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio466421_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back, including the misspelled-looking LastBad7Html key,
     * which must stay identical on both sides.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a fetch runs; its presence tells onCreate that a
        // rotation happened.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise no offset
        // is written.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
                if (trackInfoScrollView != null) {
                    trackInfoScrollY = trackInfoScrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        outState.putString("StatusText", statusText);
    }


    /**
     * Rebinds to both services and re-registers the receivers that onStop released, then shows the
     * idle control state until the connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The bind intent carries the START action and player type 0 so the service is created for
        // playback.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The cache flag takes bindService's return value before the connection arrives, so
            // onStop unbinds even when the connection never came.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are created only when null, which onStop guarantees, so no receiver is
        // registered twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED");
            filter.addAction("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED");
            filter.addAction("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.broadcast.TRACK_CHANGED");
            filter.addAction("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.Audio466421.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.Audio466421.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.Audio466421.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.Audio466421.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.Audio466421.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Shows the idle state at once; the connection callback refreshes it again.
        updatePlaybackUi();

    }

    /**
     * The manager saves whatever is set as its current playlist, so this list is set first and the
     * SAVE request then writes it to the JSON file.
     */
    private void savePlaylist() {
        Intent managePlaylistIntent = new Intent("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.Audio466421.PlaylistManager.action.SAVE", null,
                this, Audio466421_PlaylistManager.class);
        managePlaylistIntent.putExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME", "Audio466421_playlist.json");
        Audio466421_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managePlaylistIntent);
    }

    /**
     * Saves an expandable list only when the manager is idle, cancels the cache check, unbinds
     * both services and unregisters all three receivers.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistIsExpandable) {
            if (!Audio466421_PlaylistManager.isBusy(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds and clears both flags so that the next onStart binds again, also when the
        // connection has not arrived yet.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        // The refresh animation is stopped so it is not left running on return.
        stopRefreshAnimation();
    }

    /**
     * Order of sources: stored preference, local playlist, service, then sequential.
     * loadSavedShuffleMode returns a value whenever preferences exist, defaulting to sequential,
     * so the later fallbacks are reached only without preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = loadSavedShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Same order as the shuffle mode, with off as the final default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = loadSavedRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Named preferences file that holds the modes across screens; list position uses the
     * activity's own preferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored shuffle name, defaulting to sequential; the stored string must be a valid
     * ShuffleMode name for valueOf.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeValue = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(modeValue);
        }
        return result;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeValue = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(modeValue);
        }
        return result;
    }

    /**
     * Lazily finds and caches the total time view.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Works only once the time view is cached; the time is forced visible so a stop mid-blink does
     * not leave it hidden.
     */
    private void stopBlinking() {
        if ((titleBlinker != null) && (currentTimeView != null)) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // starts blinking the current time unless it already blinks
    private void blinkWhilePaused() {
        // The running flag is set here so a second pause broadcast does not post the blink task
        // again.
        if (titleBlinker != null) {
            if (!titleBlinker.running) {
                titleBlinker.handler.postDelayed(titleBlinker.task, titleBlinker.interval);
                titleBlinker.running = true;
            }
        }
    }

    /**
     * Fills the track info dialog from the fields before each show, and for the progress dialog
     * starts the metadata fetch that suits the pending track; with no pending track the progress
     * dialog is removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        // An empty title shows the track_has_no_title text.
                        text.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, divider and text are shown only when its field is
                    // non-empty and hidden together otherwise; the same pattern repeats for album,
                    // year, stream status and description.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the text is laid out; an
                            // earlier scroll would be limited by the old content height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // The item is captured in a final local so the callbacks refer to this request.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams use StreamInfoTask, unless the URI equals lastBadHtml, in which
                // case empty metadata is shown without a fetch.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        TrackMetadataCallback callback = new TrackMetadataCallback() {

                            @Override
                            public void onTaskCompleted(TrackMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };
                        trackInfoTask = new StreamInfoTask(callback);
                        trackInfoTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    // Files in the app's assets use AssetInfoTask; any other track uses
                    // RemoteInfoTask with its URI.
                    pendingTrackItem = item;
                    TrackMetadataCallback callback = new TrackMetadataCallback() {

                        @Override
                        public void onTaskCompleted(TrackMetadata metadata) {
                            showTrackInfo(item, metadata);
                        }
                    };
                    if (item.isAsset()) {
                        trackInfoTask = new AssetInfoTask(callback);
                        try {
                            String fileName = item.uri;
                            String folder = playlist.folder;
                            // The asset path joins folder and file name. Example: folder tracks
                            // and file a.mp3 give tracks/a.mp3; an empty or null folder gives
                            // a.mp3.
                            String filePath = ((folder != null) && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filePath);
                            trackInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the progress dialog is removed and
                            // empty metadata shown, so the dialog never hangs.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        trackInfoTask = new RemoteInfoTask(callback);
                        trackInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Removed through the handler so removal happens after the current prepare
                // finishes.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * A background of -1 leaves the control bar unchanged; the foreground is passed on, where -1
     * selects the theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int bg, int fg) {
        if (bg != -1) {
            toolbarColor = bg;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(fg);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles the toolbar items; items not handled here, and the shuffle items which leave result
     * false, also go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int itemId = item.getItemId();
        if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            result = true;
        } else if (itemId == R.id.refresh) {
            // The scroll position is saved before a refresh so updatePlaylistView can restore it
            // afterwards.
            saveListPosition();
            expandPlaylist();
            result = true;
        } else if (itemId == R.id.share) {
            String curTrackString="";
            // Share text prefers the service's now-playing text plus a link, then the local
            // current item, then the activity title.
            if ((audioService != null) && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                    curTrackString = getString(R.string.listening_to, trackTitle);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                // The link is appended after a space when text already exists.
                if ((audioItem != null) && audioItem.hasLink()) {
                    if (curTrackString.length() > 0) {
                        //noinspection StringConcatenationMissingWhitespace
                        curTrackString += " ";
                    }
                    //noinspection StringConcatenationMissingWhitespace
                    curTrackString += audioItem.uri;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                curTrackString = getListeningText(playlist.getCurrentItem());
            }
            // Any empty result falls back to listening to the activity title.
            if (curTrackString.length() == 0) {
                curTrackString = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
            }
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, curTrackString);
            startActivity(intent);
            result = true;
        } else if (itemId == R.id.shuffle_mode_off) {
            // Shuffle choices pass no toast text, since the menu check already shows the choice.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
        }
        // Repeat choices count as handled only when a playlist exists.
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                menuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // Defaults to the off entry before the switch maps the mode.
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                    } break;
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                    } break;
                    case OFF: {
                        id = R.id.repeat_mode_off;
                    } break;
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the kinds from setMediaWithPermission; a grant sets the pending track as
     * that kind of sound. Other codes go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        {
            switch (requestCode) {
                case 1: {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                } break;
                case 2: {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                } break;
                case 3: {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    }
                } break;
                default: {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                } break;
            }
        }
        // Pending values are cleared for every result, granted or not, so each request is used
        // once.
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    /**
     * Assumes a phone radio when no telephony manager is available; otherwise PHONE_TYPE_NONE
     * means none, which hides the ringtone menu item and refuses ringtone requests.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            result = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return result;
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) saved as 0, plus the
     * player state and current track when a playlist exists.
     */
    private void saveListPosition() {
        int firstVisible = 0;
        if (layoutManager != null) {
            firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the stored first row, or to the top when none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstVisible = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisible);
            }
        }
    }

    /**
     * Only fully mounted storage counts; read-only storage is refused here, though the cache check
     * accepts it.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Creates the adapter on the first call with this activity as both listeners, later only swaps
     * in the new list, then restores the scroll position.
     */
    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            // Start-up play happens only when the service is idle: stopped, or paused on another
            // list. Example: a service paused on this same list is left alone.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSame(audioService.getPlaylist());
                boolean playExpandableTrack = audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist);
                if (playExpandableTrack) {
                    playTrack(autoPlayTrack);
                }
                // The auto-play fields are cleared whether or not a track played, so start-up play
                // is tried only once.
                autoPlayTrack = -1;
                startupAutoPlay = false;
            } else if (startupAutoPlay) {
                boolean isSamePlaylist = playlist.isSame(audioService.getPlaylist());
                boolean playExpandableTrack = audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist);
                if (playExpandableTrack) {
                    playTrack(0);
                }
                startupAutoPlay = false;
            }
        }
    }

    /**
     * Sets the local current index, reads the item through the adapter so the adapter must hold
     * this list, hands the list to the service and starts play of that index; nothing is sent
     * without an item or a service.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(index) : null);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX", index);
                startService(intent);
                // The title view is dropped so the next update finds it again and overwrites the
                // title.
                trackTitleView = null;
                // A play while unbound also requests a bind so the connection refreshes the
                // controls.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Collapses the action view when present and always clears the pending flag.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Brings the control bar in line with the service. The seek bar is looked up again on every
     * call, and the seek listener is replaced each time.
     */
    private void updatePlaybackUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // When the service is missing or plays another list, the bar shows an idle, disabled
            // state with the no-track title.
            if ((audioService == null) || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // Service is active
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is overwritten only when the view was dropped or the status is empty
                // or the no-track text, so a message already shown is kept.
                if ((trackTitleView == null) ||
                        (statusText == null) ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // A position or duration of -1 shows 0:00.
                int seekPos = audioService.getPosition();
                if (seekPos != -1) {
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int totalPos = audioService.getDuration();
                if (totalPos != -1) {
                    setTotalTimeText(TimeFormatter.format(totalPos));
                } else {
                    setTotalTimeText("0:00");
                }
                // The progress poll starts only while playing; it stops itself once playback ends.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only while this list plays; the time label follows
                    // the drag in any case.
                    if (fromUser && (audioService != null)) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }

    }

    /**
     * Negative indexes are ignored; any other index plays at once.
     */
    @Override
    public void onTrackSelected(int itemIndex) {
        if (itemIndex < 0) {
            return;
        }
        playTrack(itemIndex);
    }


    /**
     * Builds the track's context menu with the action as group id and the index as item id, which
     * onContextItemSelected reads back. Only valid indexes get items, and the ringtone item also
     * needs a phone radio.
     */
    @Override
    public void onTrackContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(itemIndex)) {
                AudioItem item = playlist.getItem(itemIndex);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if(ringtoneEnabled)
                    if(hasTelephony())
                        menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
                if(notificationSoundEnabled)
                    menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
                if(alarmSoundEnabled)
                    menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
                if(shareEnabled)
                    menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // checks the cache entries of the playlist against the files on storage and the player state
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground reads the activity's fields at once.
         */
        Audio466421 activity;

        /**
         * Returns true when any cache entry changed. With the service bound it also aligns entry
         * states with playback; without it only file presence is checked. Cancellation is checked
         * before each track.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                String externalStorageState = Environment.getExternalStorageState();
                // Read-only storage still counts as available, because only existence of the
                // cached file is checked.
                boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(externalStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
                // Read once, so a change during the loop is not seen.
                boolean canDownload = ConnectivityHelper.canDownload();
                if (activity.audioService != null) {
                    // When the service plays another list, the current item is the empty item, so
                    // no track here matches it.
                    boolean isCurrentPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isCurrentPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.getCount();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem;
                            // URIs are normalized and compared ignoring case, so two spellings of
                            // one address count as the same track.
                            if ((currentItem != null) && (item.uri != null) && (currentItem.uri != null)) {
                                isCurrentItem = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                            } else {
                                isCurrentItem = false;
                            }
                            // Entries with a cached flag but no file lose the flag; DOWNLOADED
                            // entries without the flag gain it when the file exists, or fall back
                            // to NONE when it does not.
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.localFileExists(cacheItem.localPath))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.localFileExists(cacheItem.localPath)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // A queued entry restarts its download when downloads are
                                // possible, for remote non-live items only; a PLAYING or STREAMING
                                // entry that is not the service's current track becomes STOPPED.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (canDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadItem(item.uri);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused, and any other state leaves the entry
                            // as is.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service only file presence is reconciled; every flag change
                    // marks the result as changed.
                    int count = activity.playlist.getCount();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.localFileExists(cacheItem.localPath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.localFileExists(cacheItem.localPath)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Runs on the main thread; the list is redrawn only when something changed and the task
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
