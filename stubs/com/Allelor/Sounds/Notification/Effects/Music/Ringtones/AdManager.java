package com.Allelor.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: it shows no ads and leaves the ad
 * layout empty.
 */
public final class AdManager {
    private AdManager() {}

    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    public static void onActivityRestart() {
    }
}
