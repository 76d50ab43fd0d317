package com.obtano.guccigangremix;

/**
 * A read-only snapshot of one entry of an {@link AudioCacheMap}, as returned by
 * {@link AudioCacheService#getItem(String)}.
 */
public class CacheItem {
    /**
     * The states of a cached item: the download states set by AudioCacheService and the player
     * states set by the screens.
     */
    public enum Status {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        STOPPED,
        STREAMING,
        PLAYING,
        PAUSED
    }

    private static final CacheItem EMPTY = new CacheItem(false, "", Status.NONE);

    /**
     * The item's downloaded flag (AudioCacheService.setPinned sets it).
     */
    public final boolean pinned;
    /**
     * The item's key in the cache, which AudioCacheService calls its filename:
     * getItemPath(cacheFile) gives the path of the downloaded file. Empty for the empty item.
     */
    public final String cacheFile;
    public final Status status;

    CacheItem(boolean pinned, String cacheFile, Status status) {
        this.pinned = pinned;
        this.cacheFile = cacheFile;
        this.status = status;
    }

    /**
     * The item of a key that is not in the cache: not pinned, no file, status NONE.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
