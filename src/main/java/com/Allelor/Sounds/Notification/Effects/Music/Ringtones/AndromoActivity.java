/*
 * Abstract base activity: onCreate has the subclass lay out its content, then either hides the
 * action bar or shows it, with an up arrow when a parent is reachable. onPostCreate hands the
 * theme's primary colour to onToolbarSwatchReady. Subclasses answer the abstract questions, and
 * NavigationHelper decides reachability from the parent class names.
 */
package com.Allelor.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's activities: lays out the content, sets up the action bar and offers the hooks
 * that each activity fills in.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // A theme without an action bar gives null, and then no bar settings are applied.
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar colour is the theme's primary colour; no swatch gives a foreground colour.
        onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
    }

    /**
     * Sets the title on both the activity and the action bar, so both places show the same text.
     */
    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        }
    }

    /**
     * The inflater and showSearch play no part here; the menu goes straight to AppCompat's
     * default.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showSearch) {
        return super.onCreateOptionsMenu(menu);
    }

    protected abstract void setContentView();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    public abstract String[] getParentClassNamesArray();

    public void onDelayedAdLoad() {
    }

    /**
     * bg is a colour int; onPostCreate passes -1 as fg to mean that there is no foreground colour.
     */
    protected void onToolbarSwatchReady(int bg, int fg) {
    }

    public static class NavigationHelper {
        /**
         * True when the parent class list names an activity other than this one.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            // Names are relative to the package. Example: in package p, activity p.Home with
            // parents {"Home"} is not reachable, while {"Home", "List"} is, because "List"
            // differs. A null or empty array gives false.
            String[] classNames = activity.getParentClassNamesArray();
            String ownName = activity.getClass().getName();
            if (classNames != null) {
                for (String name : classNames) {
                    if (!ownName.equals(activity.getPackageName() + "." + name)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
