package com.obtano.guccigangremix;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and themes from theme attributes.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * @param context context whose theme is read
     * @param attr    a theme attribute that refers to a resource
     * @return the id of the resource, or 0 when the theme does not set the attribute
     */
    public static int getResourceId(Context context, int attr) {
        final TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * @param context  base context
     * @param themeRes theme laid over the context's theme
     * @return a context using that theme
     */
    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * @param context a (themed) context
     * @return the colour of icons and titles on the toolbar: the theme's primary text colour
     */
    public static int getIconColor(Context context) {
        return getTextColor(context, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /**
     * @param context  a (themed) context
     * @param fallback colour returned when the theme has none
     * @return the colour of inactive icons: the theme's secondary text colour
     */
    public static int getDimmedIconColor(Context context, int fallback) {
        return getTextColor(context, android.R.attr.textColorSecondary, fallback);
    }

    /**
     * @param context context whose theme is read
     * @param attr    a colour theme attribute, such as R.attr.colorPrimary
     * @return the colour, or 0 when the theme does not set the attribute
     */
    public static int getAttrColor(Context context, int attr) {
        final TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        if (value.resourceId != 0) {
            return ContextCompat.getColor(context, value.resourceId);
        }
        return 0;
    }

    private static int getTextColor(Context context, int attr, int fallback) {
        final TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
