package com.Allelor.Sounds.Notification.Effects.Music.Ringtones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Does the part of Android that Robolectric leaves to its user, and nothing more: runs the services
 * the app starts (one instance per class; onStartCommand, or an IntentService's onHandleIntent),
 * hands out the binders of the bound services, gives MediaPlayer media info, runs AsyncTasks in
 * place and idles the main looper.
 */
public final class Host {
    /** Every track lasts this long under the host's MediaPlayer. */
    public static final int TRACK_MILLIS = 3000;

    /**
     * The Robolectric application; every service, provider and shadow below is set up against this
     * one instance.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * One live instance per service class. destroy removes it, so the next start builds a new one
     * through service().
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Shared by every onStartCommand call and never reset, so the first start gets id 1 and later
     * ones count on across services.
     */
    private int startId;

    public Host() {
        // A new process: Robolectric does not reset the statics of the app and its libraries
        clearStatic(LocalBroadcastManager.class, "mInstance");
        // clearStatic needs these exact field names; renaming either field in the app makes the
        // constructor throw IllegalStateException.
        clearStatic(AudioCacheService.class, "caches");
        clearStatic(AudioService.class, "waitingPlayIntent");
        Audio466421_PlaylistManager.setCurrentPlaylist(null);
        // A device with telephony and mounted storage, where the app may not yet write settings
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        allowWriteSettings(false);
        Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
        // Every data source reports a TRACK_MILLIS duration and a 10 ms preparation delay,
        // whatever the track is.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 10));
        // AsyncTasks then run on the calling thread before execute returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The playback service is bound with several intents, the cache service with one
        Intent playback = new Intent(app, AudioService.class);
        // Building the binder calls service(), so a new Host has already created both bound
        // services. Any bind of this component gets this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(playback.getComponent(), service(AudioService.class).onBind(playback));
        Intent cache = new Intent(app, AudioCacheService.class);
        // Only a bind with an intent equal to this one gets the binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                service(AudioCacheService.class).onBind(cache));
    }

    /**
     * Sets a static field to null. A missing field or a refused access becomes
     * IllegalStateException.
     */
    private static void clearStatic(Class<?> owner, String name) {
        try {
            java.lang.reflect.Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass);
        if (service == null) {
            // create() runs onCreate once, when a class is first asked for or asked for again
            // after destroy.
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        return (T) service;
    }

    /**
     * Runs the started services and the main looper until neither has anything left.
     */
    public void settle() {
        // The cap of 1000 rounds makes a service that keeps starting itself fail here instead of
        // hanging.
        for (int round = 0; round < 1000; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            // Robolectric records a bind as a start too; the app starts its bound services only with
            // an action, so one without is a bind
            if ((intent.getAction() != null) || !bound(intent)) {
                run(intent);
            }
        }
        throw new IllegalStateException("The app never settled");
    }

    private boolean bound(Intent intent) {
        String name = intent.getComponent().getClassName();
        return name.equals(AudioService.class.getName()) || name.equals(AudioCacheService.class.getName());
    }

    private void run(Intent intent) {
        try {
            Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
            Service service = service(serviceClass.asSubclass(Service.class));
            String action = intent.getAction();
            // An IntentService intent whose action ends in ".CANCEL" goes to onStartCommand on the
            // live instance, without destroying it.
            if ((service instanceof IntentService) && ((action == null) || !action.endsWith(".CANCEL"))) {
                // Android runs an IntentService's intents one at a time and stops it when they are done
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
                destroy(serviceClass);
            } else {
                service.onStartCommand(intent, 0, ++startId);
                // The two bound services are kept even after stopSelf, because the binders handed
                // out in the constructor belong to these instances.
                if (shadowOf(service).isStoppedBySelf() && !(service instanceof AudioService) && !(service instanceof AudioCacheService)) {
                    destroy(serviceClass);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Does nothing for a class with no live instance.
     */
    private void destroy(Class<?> serviceClass) {
        Service service = services.remove(serviceClass);
        if (service != null) {
            service.onDestroy();
        }
    }

    private void allowWriteSettings(boolean allow) {
        // A refusal is MODE_ERRORED, not MODE_IGNORED.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allow ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * The system's write-settings screen, which the activity started for a result: the person
     * allows or refuses, then goes back.
     */
    public void answerWriteSettings(Activity activity, boolean allow) {
        // The activity must already have started an activity for a result. The request is
        // consumed, so each screen is answered once.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (!Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(request.intent.getAction())) {
            throw new IllegalStateException("No write-settings screen: " + request.intent);
        }
        // The mode changes before the result arrives, so the activity's result handler reads the
        // new setting. It gets RESULT_CANCELED either way.
        allowWriteSettings(allow);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        settle();
    }

    /**
     * The system's permission dialog: the person grants or denies what the activity asked for.
     * After a denial Android asks apps to explain the request first.
     */
    public void answerPermissions(Activity activity, boolean grant) {
        // This answers the latest request; calling it twice answers the same request again.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            if (grant) {
                shadowOf(app).grantPermissions(request.requestedPermissions[i]);
            } else {
                // A denial leaves the permission ungranted and sets
                // shouldShowRequestPermissionRationale to true for it.
                shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(request.requestedPermissions[i], true);
            }
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        try {
            // Activity's own dispatch reads the names and results from these extras, as it does
            // for the system dialog's reply.
            Method dispatch = Activity.class.getDeclaredMethod("dispatchRequestPermissionsResult", int.class, Intent.class);
            dispatch.setAccessible(true);
            dispatch.invoke(activity, request.requestCode, answer);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        settle();
    }

    /**
     * Moves the clock on by millis while the app runs.
     */
    public void advance(long millis) {
        // Moves in 100 ms steps, rounding up. For example, advance(150) moves 200 ms, and
        // advance(0) does nothing.
        for (long step = 0; step < millis; step += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            // Services started by timers in a step run before the clock moves on.
            settle();
        }
    }
}
