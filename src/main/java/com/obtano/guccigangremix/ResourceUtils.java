package com.obtano.guccigangremix;

import android.content.Context;

/**
 * Looks up the app's name.
 */
public final class ResourceUtils {
    private ResourceUtils() {
    }

    /**
     * @param context any context of the app
     * @return the string resource of the app's label, or R.string.app_name
     */
    public static int getNameResId(Context context) {
        final int labelRes = context.getApplicationInfo().labelRes;
        return labelRes != 0 ? labelRes : R.string.app_name;
    }

    /**
     * @param context any context of the app
     * @param resId   a string resource from {@link #getNameResId(Context)}; 0 or -1 for none
     * @return the name, or the app's label when resId names nothing
     */
    public static String getName(Context context, int resId) {
        if (resId == 0 || resId == -1) {
            return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
        }
        return context.getString(resId);
    }
}
