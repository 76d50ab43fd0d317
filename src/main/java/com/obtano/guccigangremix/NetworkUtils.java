package com.obtano.guccigangremix;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state for the audio cache. init() must be called first (AudioCacheService.onCreate
 * does); before that every check answers false.
 */
public final class NetworkUtils {
    private static Context appContext;

    private NetworkUtils() {
    }

    static void init(Context context) {
        if (context != null) appContext = context.getApplicationContext();
    }

    private static ConnectivityManager getConnectivityManager() {
        return appContext != null ? (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
    }

    /**
     * True when some network is connected.
     */
    public static boolean isConnected() {
        ConnectivityManager connectivityManager = getConnectivityManager();
        NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * True when connected to a network that is not metered (typically Wi-Fi).
     */
    public static boolean isUnmetered() {
        return isConnected() && !getConnectivityManager().isActiveNetworkMetered();
    }

    /**
     * Queued items are downloaded automatically whenever a network is connected.
     */
    public static boolean isAutoDownloadEnabled() {
        return isConnected();
    }
}
