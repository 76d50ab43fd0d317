package com.obtano.guccigangremix;

import android.app.PendingIntent;

/**
 * The audio cache as its clients see it: items keyed by their URI, each with a status, a
 * downloaded ("pinned") flag, a progress and the path of its downloaded file.
 * {@link AudioCacheService} implements it.
 */
public interface AudioCache {
    /**
     * Told about every status change of an item.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    boolean download(String filename);

    boolean startDownload(String filename, boolean overwrite, boolean autoplay, PendingIntent pendingIntent);

    void cancelDownload(String filename);

    boolean deleteItem(String filename);

    CacheItem getItem(String filename);

    boolean isPresent(String filename);

    boolean isInCache(String filename);

    String getItemPath(String filename);

    void setCurrentItem(String filename);

    void prefetch(String filename);

    void setProgress(String filename, int percentage);

    void setStatus(String filename, CacheItem.Status status);

    void setPinned(String filename, boolean pinned);
}
