package com.Allelor.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

final class ActivityTitles {
    private ActivityTitles() {}

    /**
     * The title of the activity at that index of activity_000_classes, or "" when there is none.
     */
    static String getTitle(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        // A negative or past-the-end index gives "". For example, index 3 of a three-title array.
        return ((index >= 0) && (index < titles.length)) ? titles[index] : "";
    }
}
