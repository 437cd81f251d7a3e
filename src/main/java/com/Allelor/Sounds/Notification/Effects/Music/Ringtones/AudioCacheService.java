/*
 * Keeps one in-memory audio cache map as current, downloads its URIs through a separate downloader
 * service, and starts loader, saver and updater services to read, write and patch cache files,
 * hearing their local broadcasts through four inner receivers. Callers reach it through
 * start-command actions or the binder from onBind, and results go out as this service's own local
 * broadcasts. Shared state is currentCache with currentFileName, the in-flight load and save
 * names, a queued file name, the set of pending URIs and a download counter that holds the
 * foreground. Maps are kept in a static registry keyed by file name, which startSaver fills before
 * the saver runs.
 */
package com.Allelor.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Started and bound service. The public item methods each check currentCache for null because
 * onDestroy sets it to null while a bound client may still hold this instance.
 */
public class AudioCacheService extends Service implements CacheController {
    /**
     * Static registry from cache file name to map, created lazily by registerCache as a
     * ConcurrentHashMap. Being static, it outlives any one service instance, so a map put here
     * stays reachable after onDestroy.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Handles saver results. Each of the three actions acts only when the reported name equals
     * savingFileName, so a reply for an earlier or unknown save is dropped. After any matching
     * outcome the saving slot is cleared and a non-empty queuedFileName is loaded and then
     * cleared.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if((filename != null)&&filename.equals(savingFileName)) {
                    // The save's start time is compared with lastActivityTime by
                    // hasChangedSinceSave, so changes made while it ran still count as unsaved. It
                    // is set only on a confirmed save and not on cancel or error.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    // Clearing the slot here lets a later save of the same name pass the repeat
                    // check in startSaver.
                    savingFileName = "";
                    if((queuedFileName != null)&&(queuedFileName.length() > 0)) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if((filename != null)&&filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if((queuedFileName != null)&&(queuedFileName.length() > 0)) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if((filename != null)&&filename.equals(savingFileName)) {
                    // Save errors go out with an empty FILE extra, so listeners cannot tell which
                    // file failed.
                    broadcastError();
                    savingFileName = "";
                    if((queuedFileName != null)&&(queuedFileName.length() > 0)) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }
    /**
     * Handles loader results. A LOADED reply has two modes chosen by MERGE_AND_DELETE: merge mode
     * folds the loaded file's map into the current one, whatever loadingFileName is; plain mode
     * applies only when the loaded name equals currentFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if((filename != null)&&filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false);
                    if(mergeAndDelete) {
                        // mergeCache returns false when the name is the current file's or no map
                        // is registered for it; nothing is then broadcast and the activity time
                        // stays as it was.
                        if(mergeCache(filename)) {
                            // Raising the activity time makes hasChangedSinceSave true, so the
                            // merged map is written on the next save check.
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if(filename.equals(currentFileName)) {
                        // With save true, a map already registered under this name adopts the
                        // in-memory map's entries by merge and becomes current; the activity time
                        // set next marks the result as unsaved.
                        selectCache(filename, true);
                        if(filename.equals(queuedFileName)) queuedFileName = "";
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared only after the map is selected, so a repeated LOAD_CACHE for
                        // this name while it loads is still ignored by loadCache.
                        loadingFileName = "";
                    }
                }
            } else if ("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if((filename != null)&&filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing file is only recorded through markNotFound, so
                // isNotFound reports it later; no error broadcast is sent.
                if(mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if((filename != null)&&filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false);
                // Load errors in merge mode are dropped entirely, and loadingFileName stays
                // unchanged.
                if((!mergeAndDelete)&&(filename != null)&&filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }
    /**
     * Tracks downloader events. An event counts here when the download was started for
     * currentFileName or the current map already has the URI; currentFilename is computed once per
     * broadcast from the AUDIO_CACHE_FILENAME extra.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME");
            boolean currentFilename = ((filename != null)&&filename.equals(currentFileName));
            if("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                // A URI that the current map knows is marked pending here even if download() did
                // not start it, so the DOWNLOADED, CANCELLED and ERROR branches later treat it as
                // finished.
                if((uri != null)&&(uri.length() > 0)&&(currentFilename || currentCache.hasItem(uri))) {
                    String path = intent.getStringExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                    currentCache.setState(uri, CacheItem.CacheState.DOWNLOADING);
                    addPendingUrl(uri);
                    broadcastDownloading(uri, path);
                }
            }
            if("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if(uri != null && uri.length() > 0) {
                    if(currentFilename || currentCache.hasItem(uri)) {
                        String path = intent.getStringExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                        currentCache.setFlag(uri, true);
                        currentCache.setState(uri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);
                        // The autoplay PendingIntent fires before the downloaded broadcast; a
                        // cancelled PendingIntent is skipped without any report.
                        if(autoplay) {
                            PendingIntent intentExtra = intent.getParcelableExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
                            if(intentExtra != null) {
                                try {
                                    intentExtra.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // finished must be read before removePendingUrl, since isPending is false
                        // afterwards. For example a URI pending for another file gives finished
                        // true here, but would give false if the two lines were swapped, and the
                        // counter would never drop.
                        boolean finished = currentFilename || isPending(uri);
                        removePendingUrl(uri);
                        broadcastDownloaded(uri, path);
                        if(finished) {
                            onDownloadFinished();
                        }
                    }
                    // Downloads made for another cache file are recorded by the updater service
                    if(!currentFilename) {
                        // startUpdater needs non-empty file name, key and path, so a download sent
                        // with no cache file name does nothing here. A URI from another file that
                        // is also in the current map takes both branches.
                        String path = intent.getStringExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                        startUpdater(filename, uri, path, intent);
                    }
                }
            } else if("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if((uri != null)&&(uri.length() > 0)) {
                    if(currentFilename || currentCache.hasItem(uri)) {
                        // Missing byte extras default to 0. The shared builder is reused, so each
                        // update changes only the text and progress, shown under the same id that
                        // startForeground uses; extractFileName turns a path like /a/b/tone.mp3
                        // into tone.mp3 for the text.
                        long progressBytes = intent.getLongExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                        String text = "";
                        if(path != null) text = extractFileName(path);
                        Notification notification = getNotificationBuilder()
                                .setContentText(text)
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if((uri != null)&&(uri.length() > 0)) {
                    if(currentFilename || currentCache.hasItem(uri)) {
                        // The map item is marked CANCELLED even when the counter is not touched
                        // below.
                        currentCache.setState(uri, CacheItem.CacheState.CANCELLED);
                        boolean finished = currentFilename || isPending(uri);
                        if(finished) {
                            // When finished is false the URI was not pending, so skipping
                            // removePendingUrl leaves nothing behind.
                            removePendingUrl(uri);
                            onDownloadFinished();
                        }
                    }
                }
            } else if("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if((uri != null)&&(uri.length() > 0)) {
                    if(currentFilename || currentCache.hasItem(uri)) {
                        currentCache.setState(uri, CacheItem.CacheState.ERROR);
                        String errorExtra = intent.getStringExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE");
                        // A non-empty message is forwarded in the FILE extra of this service's
                        // error action, not in EXTENDED_DATA_ERROR_MESSAGE as
                        // broadcastErrorMessage uses; otherwise an error with an empty FILE extra
                        // is sent.
                        if((errorExtra != null)&&(errorExtra.length() > 0)) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(BROADCAST_ACTION_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTENDED_DATA_FILENAME, errorExtra);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        boolean finished = currentFilename || isPending(uri);
                        if(finished) {
                            removePendingUrl(uri);
                            onDownloadFinished();
                        }
                    }
                }
            }
        }
    }
    /**
     * Handles updater results, keyed by URI through the KEY extra. Only keys still pending end a
     * download through onDownloadFinished, so a reply for a URI nobody here waited for does not
     * lower the counter.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
                if((key != null)&&(key.length() > 0)) {
                    String path = intent.getStringExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);
                    if(autoplay) {
                        PendingIntent intentExtra = intent.getParcelableExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
                        if(intentExtra != null) {
                            try {
                                intentExtra.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // A saved key that is not pending is still broadcast as downloaded, so
                    // listeners learn of it either way.
                    if(isPending(key)) {
                        removePendingUrl(key);
                        broadcastDownloaded(key, path);
                        onDownloadFinished();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
                if((key != null)&&(key.length() > 0)) {
                    if(isPending(key)) {
                        removePendingUrl(key);
                        onDownloadFinished();
                    }
                }
            } else if("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
                if((key != null)&&(key.length() > 0)) {
                    if(isPending(key)) {
                        removePendingUrl(key);
                        onDownloadFinished();
                    }
                }
            }
        }
    }
    /**
     * Extras and actions of this service's own local broadcasts. Every sender here adds
     * CATEGORY_DEFAULT, matching the category the receivers in onCreate filter on.
     */
    public static final String EXTENDED_DATA_STATUS = "com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.STATUS";
    public static final String EXTENDED_DATA_FILENAME = "com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.FILE";
    public static final String BROADCAST_ACTION_STATUS_CHANGE = "com.Allelor.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.STATUS_CHANGE";
    public static final String EXTENDED_DATA_FROM_URI = "com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI";
    public static final String EXTENDED_DATA_TO_PATH = "com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH";
    public static final String BROADCAST_ACTION_DOWNLOADED = "com.Allelor.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_ACTION_ALREADY_IN_CACHE = "com.Allelor.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_ACTION_DOWNLOADING = "com.Allelor.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_ACTION_ERROR = "com.Allelor.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR";
    public static final String EXTENDED_DATA_ERROR_MESSAGE = "com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE";
    public static final String BROADCAST_ACTION_DELETED = "com.Allelor.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ACTION_LOADED = "com.Allelor.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_ACTION_CANCELLED = "com.Allelor.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ACTION_SAVED = "com.Allelor.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.SAVED";
    /**
     * Set in onCreate; every broadcast and receiver registration in this class goes through this
     * process-local manager, so nothing here leaves the app.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * File name the current map belongs to; empty until selectCache sets it. Download intents
     * carry it so the downloader receiver can tell this file's downloads from another file's.
     */
    String currentFileName = "";
    /**
     * A non-empty value is loaded when a running save ends, in any of its three outcomes.
     */
    private String queuedFileName = "";
    /**
     * Name of the one load in flight; loadCache ignores a request for the same name, and loader
     * cancel and error replies for other names are dropped. Null until onCreate sets it to empty.
     */
    private String loadingFileName;
    /**
     * Name of the one save in flight; saver replies must match it. Null until onCreate sets it to
     * empty, which the receiver's null-check on the reply name tolerates.
     */
    private String savingFileName;
    /**
     * Millisecond timestamps; the cache counts as changed while lastActivityTime is greater than
     * lastSaveTime. For example a save starting at 1000, an item change at 1500 and SAVED at 2000
     * leave lastSaveTime at 1000, so 1500 > 1000 and the next check saves again.
     */
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * All three start at 0, so a new service counts as unchanged until the first status change,
     * load or merge.
     */
    private long lastActivityTime;
    /**
     * Created lazily by getNotificationBuilder and shared by the foreground and progress
     * notifications.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads holding the foreground; raised in startForegroundNotification, lowered
     * in onDownloadFinished and never left below 0.
     */
    private int activeDownloads;
    /**
     * Given to every map this service creates or adopts, so a deletion made inside a map is
     * reported as DELETED, or as an error message naming the path when it failed.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String uri, String absPath, boolean deleted) {
            if(deleted) {
                broadcastDeleted(uri, absPath);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, absPath));
            }
        }
    };
    /**
     * Created with the instance; onCreate replaces it only when it is null or the EMPTY map.
     * selectCache and mergeCache swap in other maps, and onDestroy sets it to null.
     */
    AudioCacheMap currentCache = new AudioCacheMap(AudioCacheService.defaultCapacity(), deleteListener);

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Capacity given to every new map this service creates.
     */
    static int defaultCapacity() {
        return 1024;
    }

    /**
     * Optional second listener, called after the status broadcast; while null only the broadcast
     * is sent.
     */
    private CacheController.StatusListener externalStatusListener;
    /**
     * Attached as statusListener of whichever map is current, so item changes become STATUS_CHANGE
     * broadcasts and count as activity for the save check.
     */
    private CacheController.StatusListener broadcastStatusListener = new CacheController.StatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.CacheState state) {
            // Marks the cache as changed since the last save
            lastActivityTime = System.currentTimeMillis();
            broadcastStatusChange(uri, state);
            if(externalStatusListener != null) {
                externalStatusListener.onStatusChanged(uri, state);
            }
        }
    };
    /**
     * URIs whose downloads this service still waits for. Created on first add and set back to null
     * once emptied, so every reader checks for null.
     */
    private Set<String> pendingUrls;

    /**
     * Reports a removed cached file with its URI and absolute path; used by the map's delete
     * listener and by deleteItem.
     */
    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTENDED_DATA_FROM_URI, uri);
        intent.putExtra(EXTENDED_DATA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Built once on the audio_cache channel: ongoing, no timestamp and alerting only once, so
     * repeated progress updates do not re-alert the user.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder==null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("").setOnlyAlertOnce(true)
                    .setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }
    /**
     * The broadcast manager is set first because every later step registers on it. On Android O
     * and later the channel is created here so that startForeground can post on it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Low importance, no badge, lights or vibration, and hidden on the lock screen, so the
        // download notice stays quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        if((currentCache == null) || (currentCache == AudioCacheMap.EMPTY)) {
            currentCache = new AudioCacheMap(AudioCacheService.defaultCapacity(), deleteListener);
        }
        // Field initializers run in declaration order, so when currentCache was created
        // broadcastStatusListener was still null; the listener is attached here instead.
        currentCache.statusListener = broadcastStatusListener;

        // Each receiver is created and registered at most once per instance, guarded by its null
        // field; onDestroy unregisters and nulls them. The saver and loader slots are reset to
        // empty as their receivers are registered.
        if (downloaderReceiver == null){
            IntentFilter filter = new IntentFilter("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }
    /**
     * Plain download with no overwrite and no autoplay; returns as download does.
     */
    public final boolean downloadItem(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * False when the service has been destroyed and currentCache is null.
     */
    public final boolean hasItem(String uri) {
        boolean result = false;
        if(currentCache != null) {
            result = currentCache.hasItem(uri);
        }
        return result;
    }

    /**
     * True only when a map exists and it reports the URI as cached; the file itself is not checked
     * here.
     */
    public final boolean isItemCached(String uri) {
        boolean ok = false;
        if((currentCache != null)&&currentCache.isCached(uri)) {
            ok = true;
        }
        return ok;
    }

    /**
     * Empty string when there is no map.
     */
    public final String getItemDirectory(String uri) {
        String result = "";
        if(currentCache != null) {
            result = currentCache.getItemDirectory(uri);
        }
        return result;
    }

    /**
     * Gives CacheItem.empty() rather than null when there is no map, so callers need no null
     * check.
     */
    public final CacheItem getItem(String uri) {
        CacheItem item = CacheItem.empty();
        if(currentCache != null) {
            item = currentCache.getItem(uri);
        }
        return item;
    }
    /**
     * Only passes the call on; the cache is not trimmed here.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Empty string when there is no map.
     */
    public final String getItemPath(String uri) {
        String result = "";
        if(currentCache != null) {
            result = currentCache.getPath(uri);
        }
        return result;
    }

    /**
     * Does nothing once the service has been destroyed; the same holds for setItemState.
     */
    public final void setItemFlag(String uri, boolean flag) {
        if(currentCache != null) {
            currentCache.setFlag(uri, flag);
        }
    }

    public final void setItemState(String uri, CacheItem.CacheState state) {
        if(currentCache != null) {
            currentCache.setState(uri, state);
        }
    }

    /**
     * Returns true as soon as caching is enabled and the URI is cached, before the asynchronous
     * delete ends; its outcome comes later as DELETED or an error message. A null, empty or
     * uncached URI, or disabled caching, returns false with no broadcast.
     */
    public final boolean deleteItem(String uri) {
        boolean ok = false;
        if (currentCache != null) {
            if((uri != null)&&(uri.length() > 0)) {
                if(CacheSettings.isEnabled()) {
                    if(currentCache.isCached(uri)) {
                        ok = true;
                        String path = currentCache.getPath(uri);
                        if((path != null)&&(path.length() > 0)) {
                            File theFile = new File(path);
                            if(theFile.exists()) {
                                // The callback resets the flag and state to READY only on success,
                                // so a failed delete leaves the item marked as cached.
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onDeleted(boolean deleted) {
                                        if(deleted) {
                                            currentCache.setFlag(uri, false);
                                            currentCache.setState(uri, CacheItem.CacheState.READY);
                                            broadcastDeleted(uri, path);
                                        } else {
                                            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                });
                                task.execute(path);
                            } else {
                                // The file is already gone, so the entry is reset at once and no
                                // broadcast is sent.
                                currentCache.setFlag(uri, false);
                                currentCache.setState(uri, CacheItem.CacheState.READY);
                            }
                        }
                    }
                }
            }
        }
        return ok;
    }

    /**
     * Starts or reuses a download for the URI. Returns true if it is already pending, already cached
     * on disk, or newly queued. Returns false for a null or empty URI, or when caching is
     * disabled.
     */
    public final boolean download(final String uri, boolean overwrite, final boolean autoplay, PendingIntent autoplayIntent) {
        boolean ok = false;
        // The pending check runs before the null checks; isPending returns false for a null URI,
        // so that case falls through to them.
        if(isPending(uri)) {
            ok = true;
            return ok;
        }
        if (currentCache != null) {
            if((uri != null)&&(uri.length() > 0)) {
                // Unless overwriting, reuse a cached file that still exists
                if(!overwrite) {
                    // A cached entry whose file no longer exists falls through to a fresh
                    // download.
                    if(currentCache.isCached(uri)) {
                        String path = currentCache.getPath(uri);
                        File theFile = new File(path);
                        if(theFile.exists()) {
                            currentCache.setState(uri, CacheItem.CacheState.READY);
                            broadcastAlreadyInCache(uri, path);
                            ok = true;
                            return ok;
                        }
                    }
                }
                if(CacheSettings.isEnabled()) {
                    // The state is set before the file name is made; through the status listener
                    // this sends a QUEUED broadcast and marks activity.
                    currentCache.setState(uri, CacheItem.CacheState.QUEUED);
                    File folder = new File(currentCache.getDirectory());
                    // The result of mkdirs is not checked, so an existing folder is fine.
                    folder.mkdirs();
                    // setFileName stores the new name so that getPath(uri) on the next lines
                    // yields the full target path.
                    String filename = currentCache.createFileName(uri);
                    currentCache.setFileName(uri, filename);
                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", uri);
                    downloadIntent.putExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", currentCache.getPath(uri));
                    downloadIntent.putExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", autoplay);
                    // The current file name travels with the request, so replies can be matched to
                    // this file even if another cache is selected meanwhile; replies for another
                    // file go through the updater.
                    downloadIntent.putExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    downloadIntent.putExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP", System.currentTimeMillis());
                    if(autoplayIntent != null) {
                        downloadIntent.putExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    downloadIntent.putExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false);
                    ArrayList<String> contentTypes = new ArrayList<>();
                    contentTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.UNACCEPTABLE_MIME_TYPES", contentTypes);
                    // Each started download counts once in activeDownloads.
                    startForegroundNotification(getNotificationBuilder().setContentText("").build());
                    // Foreground is entered before the downloader is started, so the service stays
                    // in the foreground for the whole download.
                    startService(downloadIntent);
                    ok = true;
                    // The URI is marked pending only after the downloader starts; a second call
                    // for it then returns at the check at the top.
                    addPendingUrl(uri);
                }
            }
        }
        return ok;
    }

    /**
     * Starts the loader for a non-empty name unless the same name is already loading;
     * loadingFileName stays set until the loader replies. For example two LOAD_CACHE requests for
     * a.cache start one loader.
     */
    final void loadCache(String loadingFilename) {
        if((loadingFilename != null)&&(loadingFilename.length() > 0)&&(!loadingFilename.equals(loadingFileName))) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", loadingFilename);
            loadingFileName = loadingFilename;
            startService(loaderIntent);
            if(loadingFilename.equals(queuedFileName)) queuedFileName = "";
        }
    }

    /**
     * The FILENAME extra carries the loaded or merged file name, which is not always
     * currentFileName.
     */
    final void broadcastLoaded(String loadingFileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", loadingFileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by load and save cancellations; only the file name tells them apart.
     */
    final void broadcastCancelled(String loadingFileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", loadingFileName);
        broadcastManager.sendBroadcast(intent);
    }

    // Merges the registered map of the loaded file into the current cache and deletes that file
    private boolean mergeCache(String filename) {
        boolean ok = false;
        // Refuses the current file's own name, so the current map is never merged into itself and
        // its file is never deleted.
        if((filename != null)&&(filename.length() > 0)&&(!filename.equals(currentFileName))) {
            AudioCacheMap oldMap = getCache(filename);
            if (oldMap != null) {
                oldMap.deleteListener = deleteListener;
                oldMap.statusListener = broadcastStatusListener;
                // merge is called on the loaded map with the current map as argument; the loaded
                // map then becomes current and is registered under currentFileName, replacing that
                // file's entry.
                if((oldMap != currentCache) && (currentCache != null)) {
                    oldMap.merge(currentCache);
                }
                currentCache = oldMap;
                registerCache(currentFileName, currentCache);
                // getFileStreamPath resolves the name in the app's private files directory; the
                // delete runs asynchronously and its result is ignored.
                File oldFile = getFileStreamPath(filename);
                String oldPath = oldFile.getAbsolutePath();
                if (oldFile.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean deleted) {
                        }
                    });
                    task.execute(oldPath);
                }
                // Recorded as not found so isNotFound reports it later, then removed from the
                // static registry.
                markNotFound(this, filename);
                if((filename != null) && (filename.length() > 0) && (caches != null)) {
                    caches.remove(filename);
                }
                ok = true;
            }
        }
        return ok;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets a new ServiceBinder wrapping this instance.
        ServiceBinder<AudioCacheService> binder = new ServiceBinder<>(this);
        return binder;
    }

    // Saves the current cache if it changed since the last save
    private void saveCurrentCache() {
        if(hasChangedSinceSave()){
            // Saves under currentFileName; startSaver ignores an empty name, so with no selected
            // file nothing is saved.
            startSaver(currentFileName, currentCache);
        }
    }

    private boolean hasChangedSinceSave() {
        // Strictly greater: equal timestamps count as unchanged.
        return lastActivityTime > lastSaveTime;
    }

    private void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTENDED_DATA_FROM_URI, uri);
        intent.putExtra(EXTENDED_DATA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.START")) {
        } else if (action.equals("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0)){
                filename = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED the save runs only if something changed since the last
            // confirmed save; without it the save always starts.
            if(onlyIfChanged) {
                if(hasChangedSinceSave()) {
                    saveCache(filename);
                }
            } else {
                saveCache(filename);
            }
        } else if (action.equals("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0)){
                filename = currentFileName;
            }
            loadCache(filename);
        } else if (action.equals("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
            download(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
            deleteItem(uri);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if(loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if(updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrentCache();
        if(currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    /**
     * Error with an empty FILE extra, for failures that carry no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTENDED_DATA_FILENAME, "");
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Copies every extra of the downloader's intent, then sets the file name, key and path;
     * nothing starts unless all three are non-empty. Runs as a foreground service start.
     */
    private void startUpdater(String filename, String key, String path, Intent srcIntent) {
        if((filename != null) && (!filename.isEmpty())) {
            if((key != null) && (!key.isEmpty())) {
                if((path != null) && (!path.isEmpty())) {
                    Intent intent = new Intent("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                    if(srcIntent != null) {
                        intent.putExtras(srcIntent.getExtras());
                    }
                    intent.putExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", filename);
                    intent.putExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.KEY", key);
                    intent.putExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.PATH", path);
                    ContextCompat.startForegroundService(AudioCacheService.this, intent);
                }
            }
        }
    }

    /**
     * Sends the status-change action, with the state as its enum name.
     */
    void broadcastStatusChange(String fileName, CacheItem.CacheState state) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTENDED_DATA_STATUS, state.name());
        intent.putExtra(EXTENDED_DATA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastError, this puts the message in EXTENDED_DATA_ERROR_MESSAGE and the URI in
     * the FILE extra.
     */
    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTENDED_DATA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTENDED_DATA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Always writes currentCache, whatever the name, so a SAVE_CACHE with another file name stores
     * the current map under that name.
     */
    final void saveCache(String saveFilename) {
        startSaver(saveFilename, currentCache);
    }

    /**
     * Every call raises the counter. Only the matching onDownloadFinished calls lower it.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeDownloads;
        // Each call reposts the notification under the same id, so there is one notification
        // however many downloads run.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Skips a save of the name already being saved. A different name replaces savingFileName, so
     * only the newer save's reply is then matched. The map is registered before the saver starts,
     * since its intent carries only the name.
     */
    private void startSaver(String saveFilename, AudioCacheMap cacheMap) {
        if((saveFilename != null)&&(saveFilename.length() > 0)&&(cacheMap != null)) {
            if(!saveFilename.equals(savingFileName)) {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                registerCache(saveFilename, cacheMap);
                saverIntent.putExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", saveFilename);
                savingFileName = saveFilename;
                // Start time, not finish time, becomes lastSaveTime on success, so changes made
                // during the save stay unsaved.
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }

    /**
     * With a registered map, adopts it and attaches both listeners; when save is true the previous
     * current map is merged into it first. With none, a new empty map is created, registered and
     * loaded. currentFileName is set last in both branches.
     */
    final void selectCache(String cacheFilename, boolean save) {

        AudioCacheMap newMap = getCache(cacheFilename);
        if(newMap == null) {
            currentCache = new AudioCacheMap(AudioCacheService.defaultCapacity(), deleteListener);
            currentCache.statusListener = broadcastStatusListener;
            registerCache(cacheFilename, currentCache);
            loadCache(cacheFilename);
        } else {
            newMap.deleteListener = deleteListener;
            newMap.statusListener = broadcastStatusListener;
            if((save)&&(currentCache != null)&&(newMap != currentCache)) {
                newMap.merge(currentCache);
            }
            currentCache = newMap;
        }
        currentFileName = cacheFilename;
    }

    public final String getCacheDirectory() {
        String result = "";
        if(currentCache != null) {
            result = currentCache.getDirectory();
        }
        return result;
    }

    /**
     * An empty or null name is ignored; a null map removes the name's entry.
     */
    public static void registerCache(String filename, AudioCacheMap theCache) {
        if((filename != null) && (filename.length() > 0)) {
            if(caches == null) {
                caches = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if(caches != null) {
                if((theCache != null)) {
                    caches.put(filename, theCache);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Null for an empty name, an unknown name or before any registration.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap result = null;
        if((filename != null) && (filename.length() > 0)) {
            if (caches != null) {
                result = caches.get(filename);
            }
        }
        return result;
    }

    /**
     * Does nothing once the service is destroyed; setItemProgressAndState below behaves the same.
     */
    public final void setItemProgress(String uri, int progress) {
        if(currentCache != null) {
            currentCache.setProgress(uri, progress);
        }
    }

    public final void setItemProgressAndState(String uri, int progress, CacheItem.CacheState state) {
        if(currentCache != null) {
            currentCache.setProgressAndState(uri, progress, state);
        }
    }

    /**
     * Sent for downloader and updater completions alike, with the source URI and stored path.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTENDED_DATA_FROM_URI, fromUri);
        intent.putExtra(EXTENDED_DATA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when the downloader reports a transfer start for a URI this service tracks.
     */
    void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTENDED_DATA_FROM_URI, fromUri);
        intent.putExtra(EXTENDED_DATA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only after the saver confirms the name currently being saved.
     */
    void broadcastSaved(String saveFilename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Allelor.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", saveFilename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * When the counter reaches 0 or less it is reset to 0, a changed cache is saved and the
     * foreground notification is removed. For example two downloads take it 2 to 1, keeping
     * foreground, then 1 to 0, saving and stopping. A finish with no matching start takes 0 to -1,
     * is reset and also saves.
     */
    private void onDownloadFinished() {
        --activeDownloads;
        if(activeDownloads <= 0) {
            activeDownloads = 0;
            saveCurrentCache();
            stopForeground(true);
        }
    }

    /**
     * Duplicates are ignored by the set, so one removal clears a URI however often it was added.
     */
    private void addPendingUrl(String uri) {
        if(pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(uri);
    }

    /**
     * Returns the text after the last slash, or after the last backslash only when there is no
     * slash at all. For example /sdcard/a/tone.mp3 gives tone.mp3, C:\x\y.ogg gives y.ogg,
     * tone.mp3 stays the same, and null gives an empty string.
     */
    static String extractFileName(String filename) {
        String result = filename;
        if(filename != null) {
            int startIndex = filename.lastIndexOf('/');
            if(startIndex < 0) {
                startIndex = filename.lastIndexOf('\\');
            }
            if(startIndex >= 0) {
                result = filename.substring(startIndex+1);
            }
        } else {
            result = "";
        }
        return result;
    }

    /**
     * Stores the key notfound_ plus the name as true in the private AudioCacheService preferences;
     * apply writes asynchronously. Empty or null names are ignored.
     */
    private static void markNotFound(Context theContext, String filename) {
        if((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = theContext.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag that markNotFound sets; false for an empty name or a name never marked.
     */
    static boolean isNotFound(Context theContext, String filename) {
        boolean result = false;
        if(filename.length() > 0) {
            SharedPreferences prefs = theContext.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(prefs != null) {
                result = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return result;
    }

    /**
     * Drops the set to null once empty, so addPendingUrl creates a fresh one next time.
     */
    private void removePendingUrl(String url) {
        if(pendingUrls != null) {
            pendingUrls.remove(url);
            if(pendingUrls.isEmpty()) {
                pendingUrls = null;
            }
        }
    }

    /**
     * False when the set is null or the URL is null.
     */
    final boolean isPending(String url) {
        boolean result = false;
        if((pendingUrls != null) && url != null) {
            result = pendingUrls.contains(url);
        }
        return result;
    }
}
