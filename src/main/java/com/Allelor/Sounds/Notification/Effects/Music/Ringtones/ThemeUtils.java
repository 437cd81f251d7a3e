/*
 * Resolves attributes of a Context's theme into colours and resource ids, wraps a context in
 * another theme, and derives a dimmed colour for inactive controls. A lookup that fails gives 0 in
 * place of a colour or an id.
 */
package com.Allelor.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

final class ThemeUtils {
    private ThemeUtils() {}

    static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // A non-zero resourceId means the attribute points at a colour resource, which is looked
        // up; otherwise data holds the literal ARGB value.
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
    }

    static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Gives 0 both when the attribute is unresolved and when it holds no resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    static int getControlColor(Context context) {
        return getAttrColor(context, R.attr.colorControlNormal);
    }

    /**
     * The active colour with its alpha scaled by the theme's disabledAlpha.
     */
    static int getInactiveColor(Context context, int activeColor) {
        TypedValue value = new TypedValue();
        float alpha = context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true) ? value.getFloat() : 0.5f;
        // The mask keeps RGB and the new alpha goes into the top byte: 0xFF336699 with alpha 0.5
        // gives round(127.5) = 128, so the result is 0x80336699. The factor falls back to 0.5 when
        // the theme lacks disabledAlpha.
        return (activeColor & 0x00ffffff) | (Math.round(Color.alpha(activeColor) * alpha) << 24);
    }
}
