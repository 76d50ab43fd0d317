/*
 * Keeps one audio cache map in use, chosen by cache file name, and drives its downloads, saves and
 * loads through other services, talking to them by local broadcasts. Commands arrive as
 * onStartCommand intents or as direct calls on the bound service. Downloads go to FileDownloader,
 * saves to AudioCacheSaver, loads and prefetch merges to AudioCacheLoader, and downloads meant for
 * a cache file not in use go to AudioCacheUpdater. Four receivers registered in onCreate turn
 * those replies into status changes on the map and into AudioCache.broadcast.* intents. A counter
 * of active downloads and a set of queued URIs hold the service in the foreground with a progress
 * notification until the last download ends, when pending changes are saved.
 */
package com.obtano.guccigangremix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCache over the map held in cache; the public accessors delegate to it and return
 * an empty answer once onDestroy has set it to null.
 */
public class AudioCacheService extends Service implements AudioCache {
    /**
     * The map in use. It is replaced when another cache file is selected or a prefetched one is
     * merged in, and set to null in onDestroy, which is why nearly every method tests it first.
     */
    AudioCacheMap cache;
    /**
     * Cache file name the map in cache belongs to; empty until selectItem runs. Download and
     * cancel intents carry it so replies can be matched to the file in use.
     */
    private String currentFilename = "";
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name whose save is running. startSaver refuses a second save of the same name until a SAVED,
     * CANCELLED or ERROR reply for it empties this again; replies for any other name are ignored.
     */
    private String savingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name whose plain load is running; startLoader refuses the same name while it is set.
     * Prefetch merges never set it.
     */
    private String loadingFilename;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * A cache file to load once the running save ends; every saver reply for the saving name
     * starts its loader and empties this.
     */
    private String pendingFilename = "";

    /**
     * Set in onCreate. The status listener sends through it, and that listener is attached to the
     * map only in onCreate, after this is assigned.
     */
    LocalBroadcastManager broadcaster;

    /**
     * Downloads counted as running. It rises in startDownload and on DOWNLOADING for a URI not yet
     * queued, falls on each counted terminal reply, and is clamped at 0; reaching 0 saves the
     * cache and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Wall-clock milliseconds of the last status change, merge or load; hasPendingChanges compares
     * it with lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Time the running save was started; it becomes lastSaveTime only when that save's SAVED reply
     * arrives.
     */
    private long saveStartTime;

    private AudioCache.StatusListener statusListener;
    /**
     * Turns a map's delete result into a DELETED broadcast, or into an ERROR broadcast whose
     * message names the file. It is attached to each map that becomes the one in use.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String key, String filename, boolean result) {
            if (result) {
                broadcastDeleted(key, filename);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filename));
            }
        }
    };

    /**
     * Set in onCreate and used for every progress update under the same notification id as
     * startForeground.
     */
    private NotificationManager notificationManager;
    /**
     * Built once on first use and reused, so each update only changes the text and progress.
     */
    private NotificationCompat.Builder notificationBuilder;
    
    /**
     * URIs whose download is counted in activeDownloads. It is null rather than empty when none
     * are left, so every removal sets it back to null when the last entry goes.
     */
    private Set<String> queuedItems;

    /**
     * Process-wide registry of maps by cache file name, created on the first put; a
     * ConcurrentHashMap, so reads from other threads need no extra locking.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Null or empty names are ignored; a null map removes the entry for that name instead of
     * storing it.
     */
    public static void putCacheMap(String filename,  AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();

            if (cache != null) {
                cacheMaps.put(filename, cache);
            }
            else cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for a null or empty name, before any map was put, or when the name has no
     * entry.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        else return null;
    }

    /**
     * The name of the cache file selected last, whose map in the registry is the current one.
     */
    private static volatile String selectedFilename;

    /**
     * The path of the downloaded file of uri in the current cache map, or null when there is none
     * or the file is gone. For the player and the ringtone service.
     */
    public static String cachedPathFor(Context context, String uri) {
        // selectedFilename is null before any selection, and getCacheMap returns null for it, so
        // the method then returns null.
        AudioCacheMap map = getCacheMap(selectedFilename);
        if (map != null && uri != null && map.isInCache(uri)) {
            String path = map.getPath(uri);
            // An entry can outlive its file on disk, so existence is checked before the path is
            // handed out.
            if (new File(path).exists()) return path;
        }
        return null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is built on each bind, over this service instance.
        return new AudioServiceBinder<AudioCacheService>(this);
    }

    public AudioCacheService() {
        // A map exists before onCreate; onCreate replaces it only when it is null or the shared
        // EMPTY map.
        cache = new AudioCacheMap(mapListener);
        // Each status change stamps lastChangeTime so hasPendingChanges sees it, broadcasts
        // STATUS_CHANGE with the status name and key, then forwards to statusCallback when one is
        // set.
        statusListener = new AudioCache.StatusListener() {
            @Override
            public final void onStatusChanged(String key, CacheItem.Status status) {
                lastChangeTime = System.currentTimeMillis();

                Intent intent = new Intent();
                intent.setAction("com.obtano.guccigangremix.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.obtano.guccigangremix.extra.STATUS", status.name());
                intent.putExtra("com.obtano.guccigangremix.extra.FILE", key);
                broadcaster.sendBroadcast(intent);

                if (statusCallback != null) statusCallback.onStatusChanged(key, status);
            }
        };
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
        // Both are initialised with this context before anything runs; startDownload and
        // deleteItem ask NetworkUtils whether the device is connected.
        NetworkUtils.init(this);
        AudioCacheMap.init(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The id "audio_cache" must match the one in
        // getNotificationBuilder; low importance, secret on the lock screen, no badge, lights or
        // vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        if (cache == null || cache == AudioCacheMap.EMPTY) cache = new AudioCacheMap(mapListener);
        // The listener is attached here, after broadcaster is set, so status changes can be
        // broadcast.
        cache.statusListener = statusListener;

        // Each receiver is registered only when its field is null, and onDestroy unregisters and
        // nulls it, so a receiver is never registered twice.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obtano.guccigangremix.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.obtano.guccigangremix.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.obtano.guccigangremix.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.obtano.guccigangremix.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.obtano.guccigangremix.FileDownloader.broadcast.ERROR");
            // Every filter lists CATEGORY_DEFAULT because an intent matches only when each of its
            // categories is in the filter, and the matching senders add that category.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcaster.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obtano.guccigangremix.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.obtano.guccigangremix.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.obtano.guccigangremix.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcaster.registerReceiver(saverReceiver, intentFilter);
            // Starts with no save running, so the first startSaver for any name goes through.
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obtano.guccigangremix.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.obtano.guccigangremix.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.obtano.guccigangremix.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.obtano.guccigangremix.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcaster.registerReceiver(loaderReceiver, intentFilter);
            loadingFilename = "";
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obtano.guccigangremix.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.obtano.guccigangremix.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.obtano.guccigangremix.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcaster.registerReceiver(updaterReceiver, intentFilter);
        }
    }
    
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Receivers are already unregistered, so the reply of this last save is not handled here;
        // the save itself still starts when changes are pending.
        saveCurrent();

        if (cache != null) {
            // Listeners are cut so a map still reachable through the registry no longer calls back
            // into this destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
            cache = null;
        }

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();
        // START and SET_ITEM need no work beyond the service being started; unknown actions fall
        // through the same way.
        if (action.equals("com.obtano.guccigangremix.AudioCache.action.START")) {

        } else if (action.equals("com.obtano.guccigangremix.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.obtano.guccigangremix.extra.FILENAME");
            // An empty FILENAME falls back to currentFilename; when both are empty, startSaver
            // drops the request.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;

            // With ONLY_IF_CHANGED the save is skipped when nothing is pending, e.g.
            // lastChangeTime 1000 and lastSaveTime 1000 give no save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.obtano.guccigangremix.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasPendingChanges())
                saveItem(filename);

        } else if (action.equals("com.obtano.guccigangremix.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.obtano.guccigangremix.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;

            // startLoader drops an empty name or one already loading; its LOADED reply is acted on
            // only if the name is still currentFilename.
            startLoader(filename);

        } else if (action.equals("com.obtano.guccigangremix.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.obtano.guccigangremix.AudioCache.action.DOWNLOAD")) {
            // The boolean result is dropped here; the outcome reaches listeners through the
            // broadcasts startDownload and the receivers send.
            startDownload(
                intent.getStringExtra("com.obtano.guccigangremix.extra.FROM_URI"),
                intent.getBooleanExtra("com.obtano.guccigangremix.extra.OVERWRITE", false),
                intent.getBooleanExtra("com.obtano.guccigangremix.extra.AUTOPLAY", false),
                intent.getParcelableExtra("com.obtano.guccigangremix.extra.AUTOPLAY_INTENT")
            );

        } else if (action.equals("com.obtano.guccigangremix.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("com.obtano.guccigangremix.extra.FROM_URI"));

        }
        // START_NOT_STICKY: if the process is killed the system does not recreate the service to
        // redeliver commands.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for later clients.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);

    }

    /**
     * Saves the map in use under currentFilename only when changes are pending; startSaver also
     * drops an empty name or a save already running for it.
     */
    private void saveCurrent() {
        if (hasPendingChanges()) {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Both timestamps start at 0, so nothing counts as changed until the first status change.
     * lastSaveTime moves when the SAVED broadcast arrives, to the time that save started, so a
     * change made while saving still counts as pending.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Handles AudioCacheSaver replies. A reply whose name differs from savingFilename is ignored,
     * so a reply from an older save cannot end a newer one; each outcome empties savingFilename
     * and starts any waiting load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obtano.guccigangremix.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.obtano.guccigangremix.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Uses the start time, not now: a save started at 4000 with a change at 4500
                    // leaves lastChangeTime 4500 above 4000, still pending.
                    lastSaveTime = saveStartTime;

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.obtano.guccigangremix.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.obtano.guccigangremix.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(savedIntent);

                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        // Emptied after the call even when startLoader refuses the name because
                        // that same name is already loading.
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }

            else if ("com.obtano.guccigangremix.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.obtano.guccigangremix.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }

            else if ("com.obtano.guccigangremix.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.obtano.guccigangremix.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }

            }
        }
    }

    /**
     * Stores notfound_<name> as true in the private "AudioCacheService" preferences; prefetch
     * reads it and skips that name afterwards.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies of two kinds: MERGE_AND_DELETE replies from prefetch, which
     * fold another cache file into the one in use, and plain replies from startLoader, which are
     * matched against currentFilename and loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obtano.guccigangremix.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.obtano.guccigangremix.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.obtano.guccigangremix.extra.MERGE_AND_DELETE", false)) {
                        // A prefetch of the file in use is not merged into itself.
                        if (!filename.equals(currentFilename)) {
                            // The loaded map is looked up in the registry under its own name;
                            // without an entry the reply does nothing.
                            AudioCacheMap cache = getCacheMap(filename);
                            if (cache != null) {
                                cache.deleteListener = mapListener;
                                cache.statusListener = statusListener;
                                // merge is called on the loaded map with the map in use as
                                // argument, skipped when both are the same object or none is in
                                // use; the loaded map then takes its place.
                                if (cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null)
                                    cache.merge(AudioCacheService.this.cache);
                                AudioCacheService.this.cache = cache;
                                // The merged map now stands for the current file; with an empty
                                // currentFilename putCacheMap ignores it.
                                putCacheMap(currentFilename, AudioCacheService.this.cache);
                                File cacheFile = getFileStreamPath(filename);
                                String path = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    /** Delete the merged cache file */
                                    (new DeleteFileTask((new DeleteFileTask.Listener() {
                                        @Override
                                        public final void onDeleteResult(boolean result) {
                                        }
                                    }))).execute(path);
                                }

                                // Marked so later prefetch calls never load the deleted file
                                // again.
                                markNotFound(AudioCacheService.this, filename);

                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    // Only the entry under the merged name goes; the name differs
                                    // from currentFilename, so the map stays registered under the
                                    // current one.
                                    cacheMaps.remove(filename);
                                }

                                // Stamped so the merged map counts as a pending change and the
                                // next saveCurrent writes it under the current name.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else if (filename.equals(currentFilename)) {
                        // With allowMerge true, a map the loader registered under this name has
                        // the map in use merged into it and becomes current; when the registered
                        // map is already the one in use, nothing is merged.
                        selectItem(filename, true);
                        if (filename.equals(pendingFilename))
                            pendingFilename = "";

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared only after selectItem, so if selectItem finds no map and calls
                        // startLoader, that call sees the name still loading and starts no second
                        // load.
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.obtano.guccigangremix.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.obtano.guccigangremix.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }

            }
            else if ("com.obtano.guccigangremix.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.obtano.guccigangremix.extra.FILENAME");
                // A missing prefetch file is only marked not found, so prefetch stops asking for
                // it; a missing plain load becomes an ERROR broadcast.
                if (intent.getBooleanExtra("com.obtano.guccigangremix.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }

            else if ("com.obtano.guccigangremix.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.obtano.guccigangremix.extra.FILENAME");
                // Errors of a prefetch merge are dropped without marking the file, so a later
                // prefetch can try it again.
                if (!intent.getBooleanExtra("com.obtano.guccigangremix.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads recorded into a cache file not in use. SAVED
     * runs autoplay and broadcasts DOWNLOADED for any key; a counted key, and only a counted one,
     * also releases its place in the queue and the counter on SAVED, CANCELLED or ERROR.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obtano.guccigangremix.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.obtano.guccigangremix.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.obtano.guccigangremix.extra.PATH");

                    if (intent.getBooleanExtra("com.obtano.guccigangremix.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.obtano.guccigangremix.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                // A cancelled PendingIntent is ignored; the download result stands
                                // without playback.
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    if (isQueued(key)) {
                        if (queuedItems != null) {
                            queuedItems.remove(key);
                            if (queuedItems.isEmpty()) queuedItems = null;
                        }

                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        // The clamp keeps extra decrements from driving the counter negative. At 0
                        // the cache is saved and stopForeground(true) also removes the
                        // notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();

                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.obtano.guccigangremix.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.obtano.guccigangremix.extra.KEY");
                if (key != null && key.length() >  0) {
                    if (isQueued(key)) {
                        if (queuedItems != null) {
                            queuedItems.remove(key);
                            if (queuedItems.isEmpty()) queuedItems = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();

                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.obtano.guccigangremix.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.obtano.guccigangremix.extra.KEY");
                if (key != null && key.length() >  0) {
                    if (isQueued(key)) {
                        if (queuedItems != null) {
                            queuedItems.remove(key);
                            if (queuedItems.isEmpty()) queuedItems = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader replies. selected is true when the download was started for the cache
     * file in use; a reply for another file is still applied when its URI is present in the
     * current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action =intent.getAction();
            String filename = intent.getStringExtra("com.obtano.guccigangremix.extra.AUDIO_CACHE_FILENAME");
            boolean selected = filename != null && filename.equals(currentFilename);

            if ("com.obtano.guccigangremix.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.obtano.guccigangremix.extra.FROM_URI");

                // Downloads started from another path are tracked and counted here, so their
                // completion decrements only what was added for them.
                if (fromUri != null && fromUri.length() > 0 && (selected || cache.isPresent(fromUri))) {
                    String toPath = intent.getStringExtra("com.obtano.guccigangremix.extra.TO_PATH");

                    // Setting the status fires the status listener, so a STATUS_CHANGE broadcast
                    // goes out and lastChangeTime moves.
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // Counted once per URI: after startDownload queued a URI with the counter at
                    // 1, its DOWNLOADING reply finds it queued and the counter stays 1.
                    if (!isQueued(fromUri)) ++activeDownloads;
                    trackQueued(fromUri);

                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.obtano.guccigangremix.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.obtano.guccigangremix.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.obtano.guccigangremix.extra.TO_PATH", toPath);
                    broadcaster.sendBroadcast(downloadingIntent);
                }


            } else if ("com.obtano.guccigangremix.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.obtano.guccigangremix.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (selected || cache.isPresent(fromUri)) {
                        String toPath = intent.getStringExtra("com.obtano.guccigangremix.extra.TO_PATH");

                        // Marked downloaded before the status change, so listeners of DOWNLOADED
                        // see the flag already set.
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        if (intent.getBooleanExtra("com.obtano.guccigangremix.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.obtano.guccigangremix.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Read before the URI leaves queuedItems, since isQueued is false
                        // afterwards. For the file in use every download counts, as startDownload
                        // counted it; otherwise only one seen in DOWNLOADING.
                        boolean counted = selected || isQueued(fromUri);

                        if (queuedItems != null) {
                            queuedItems.remove(fromUri);
                            if (queuedItems.isEmpty()) queuedItems = null;
                        }

                        broadcastDownloaded(fromUri, toPath);

                        if (counted) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();

                                stopForeground(true);
                            }
                        }
                    }

                    // Runs whether or not the URI is present in the current map. Since such a URI
                    // was already removed from queuedItems above, the updater's reply finds it
                    // unqueued and does not lower the counter a second time.
                    if (!selected) {
                        /** The download belongs to a cache that is not the current one:
                         *  let the updater record it there */
                        String toPath = intent.getStringExtra("com.obtano.guccigangremix.extra.TO_PATH");
                        if (filename != null && filename.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
                            // The updater is started as a foreground service with every original
                            // extra plus the cache file name, KEY and PATH; the request is dropped
                            // unless all three are non-empty.
                            Intent updaterIntent = new Intent("com.obtano.guccigangremix.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.obtano.guccigangremix.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.obtano.guccigangremix.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.obtano.guccigangremix.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            else if ("com.obtano.guccigangremix.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.obtano.guccigangremix.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (selected || cache.isPresent(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.obtano.guccigangremix.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.obtano.guccigangremix.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.obtano.guccigangremix.extra.TO_PATH");
                    // Only the name after the last '/', or failing that the last '\\', is shown,
                    // e.g. "/music/a.mp3" gives "a.mp3"; a null path shows as empty.
                    toPath = toPath != null ? toPath : "";
                    int pos = toPath.lastIndexOf('/');
                    if (pos < 0) pos = toPath.lastIndexOf('\\');
                    if (pos >= 0) toPath = toPath.substring(pos + 1);

                    // setProgress takes int values, so the byte counts are cast; the same id as
                    // startForeground updates the foreground notification in place.
                    Notification notification = getNotificationBuilder()
                        .setContentText(toPath)
                        .setProgress((int) totalBytes, (int) progressBytes, false)
                        .build();

                    notificationManager.notify(R.id.audio_download_notification, notification);
                }

            }

            else if ("com.obtano.guccigangremix.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.obtano.guccigangremix.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (selected || cache.isPresent(fromUri))) {
                    // Status is set for any matching URI, but the counter falls only for a counted
                    // download, as in the DOWNLOADED case.
                    cache.setStatus(fromUri, CacheItem.Status.CANCELLED);

                    if (selected || isQueued(fromUri)) {
                        if (queuedItems != null) {
                            queuedItems.remove(fromUri);
                            if (queuedItems.isEmpty()) queuedItems = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();

                            stopForeground(true);
                        }
                    }
                }

            } else if ("com.obtano.guccigangremix.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.obtano.guccigangremix.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (selected || cache.isPresent(fromUri))) {
                    cache.setStatus(fromUri, CacheItem.Status.ERROR);

                    // A non-empty ERROR_MESSAGE goes out tied to the URI; without one the generic
                    // ERROR broadcast carries no message.
                    String message = intent.getStringExtra("com.obtano.guccigangremix.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        broadcastErrorMessage(fromUri, message);
                    }
                    else broadcastError();

                    if (selected || isQueued(fromUri)) {
                        if (queuedItems != null) {
                            queuedItems.remove(fromUri);
                            if (queuedItems.isEmpty()) queuedItems = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();

                            stopForeground(true);
                        }
                    }
                }

            }
        }
    }

    /**
     * Starts a merge-and-delete load of another cache file unless it was marked not found or is
     * the file in use. A null name throws, as length() is called on it; loadingFilename is not
     * set, so this can run beside a plain load.
     */
    public final void prefetch(String filename) {
        if (filename.length() > 0) {
            SharedPreferences sp = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            boolean notFound = sp != null && sp.getBoolean("notfound_" + filename, false);

            if (!notFound && !filename.equals(currentFilename)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.obtano.guccigangremix.extra.FILENAME", filename);
                loaderIntent.putExtra("com.obtano.guccigangremix.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    /**
     * Returns the shared builder with the "audio_cache" channel created in onCreate;
     * only-alert-once keeps progress updates quiet, and ongoing keeps the notification from being
     * swiped away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    /**
     * Makes filename the cache file in use, taking its registered map when one exists. With
     * allowMerge the map in use is first merged into it; without, a missing map is replaced by a
     * fresh one and the previous map is simply dropped from the field.
     */
    private void selectItem(String filename, boolean allowMerge) {
        AudioCacheMap cache = getCacheMap(filename);
        if (cache == null) {
            /** No cache map in memory for this file yet: register one and load the file. With
             *  allowMerge it is the map in use, so the LOADED reply merges its entries */
            if (!allowMerge || this.cache == null) this.cache = new AudioCacheMap(mapListener);
            this.cache.statusListener = statusListener;

            /** Note that startLoader() will abort if filename == loadingFilename */
            putCacheMap(filename, this.cache);
            startLoader(filename);
        } else {
            // Listeners move to the map that becomes current so its status changes and deletes
            // reach this service.
            cache.deleteListener = mapListener;
            cache.statusListener = statusListener;
            if (allowMerge && this.cache != null && cache != this.cache)
                cache.merge(this.cache);
            this.cache = cache;
        }
        currentFilename = filename;
        // The static copy lets cachedPathFor find the current map without a service instance.
        selectedFilename = filename;
    }

    /**
     * Saves the map in use under the given name, which need not be currentFilename.
     */
    private void saveItem(String filename) {
        startSaver(filename, this.cache);
    }

    /**
     * The saver intent carries only the name, so the map goes into the registry under that name
     * first. ContextCompat uses startForegroundService from API 26, where the started service must
     * then call startForeground.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (
            filename != null && filename.length() > 0 &&
            cache != null && !filename.equals(savingFilename)
        ) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, cache);
            saverIntent.putExtra("com.obtano.guccigangremix.extra.FILENAME", filename);
            savingFilename = filename;
            // Stamped before the saver starts, so a status change arriving during the save is
            // later than it and stays pending.
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Sets loadingFilename before starting AudioCacheLoader, and empties pendingFilename when it
     * names the same file since that load is now under way.
     */
    final void startLoader(String filename) {
        if (
            filename != null && filename.length() > 0 &&
            !filename.equals(loadingFilename)
        ) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.obtano.guccigangremix.extra.FILENAME", filename);
            loadingFilename = filename;

            startService(loaderIntent);

            if (filename.equals(pendingFilename)) pendingFilename = "";
        }
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.obtano.guccigangremix.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obtano.guccigangremix.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.obtano.guccigangremix.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obtano.guccigangremix.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Carries no message and an empty FILE extra, unlike broadcastErrorMessage, which names the
     * key and the message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.obtano.guccigangremix.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obtano.guccigangremix.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.obtano.guccigangremix.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obtano.guccigangremix.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.obtano.guccigangremix.extra.FILE", key);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.obtano.guccigangremix.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obtano.guccigangremix.extra.FROM_URI", fromUri);
        intent.putExtra("com.obtano.guccigangremix.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * mapListener passes the map key and the file name as FROM_URI and TO_PATH.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.obtano.guccigangremix.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obtano.guccigangremix.extra.FROM_URI", fromUri);
        intent.putExtra("com.obtano.guccigangremix.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * An ArraySet ignores duplicates, so tracking a URI twice leaves one entry; the set is created
     * only when needed.
     */
    private void trackQueued(String fromUri) {
        if (queuedItems == null) queuedItems = new ArraySet<>();
        queuedItems.add(fromUri);
    }

    final boolean isQueued(String fromUri) {
        return queuedItems != null && fromUri != null && queuedItems.contains(fromUri);
    }

    /**
     * Downloads without overwrite or autoplay.
     */
    public final boolean download(String filename) {
        return startDownload(filename, false, false, null);
    }

    /**
     * An item already queued returns true without touching the counter or the notification. Only
     * a download handed to FileDownloader counts as active and enters the foreground.
     */
    public final boolean startDownload(String filename, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        // isQueued accepts null, so this runs before the null and empty checks below.
        if (isQueued(filename)) return true;

        boolean done = false;
        if (cache == null || filename == null || filename.length() == 0) return false;

        // Without overwrite, a cached item whose file still exists is marked READY and announced
        // as ALREADY_IN_CACHE; if the file is gone the code falls through to a fresh download.
        if (!overwrite && cache.isInCache(filename)) {
            String cachePath = cache.getPath(filename);
            if (new File(cachePath).exists()) {
                cache.setStatus(filename, CacheItem.Status.READY);

                Intent alreadyInCacheIntent = new Intent();
                alreadyInCacheIntent.setAction("com.obtano.guccigangremix.AudioCache.broadcast.ALREADY_IN_CACHE");
                alreadyInCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                alreadyInCacheIntent.putExtra("com.obtano.guccigangremix.extra.FROM_URI", filename);
                alreadyInCacheIntent.putExtra("com.obtano.guccigangremix.extra.TO_PATH", cachePath);
                broadcaster.sendBroadcast(alreadyInCacheIntent);
                done = true;
            }
        }

        // Offline, nothing is set or counted and the method returns false.
        if (!done && NetworkUtils.isConnected()) {
            // Only a download handed to FileDownloader counts and holds the foreground, so the
            // ALREADY_IN_CACHE, offline and invalid-argument paths leave no notification behind.
            Notification notification = getNotificationBuilder().setContentText("").build();
            // isQueued was false on entry, so each queued URI adds exactly one to the counter.
            ++activeDownloads;
            startForeground(R.id.audio_download_notification, notification);

            cache.setStatus(filename, CacheItem.Status.QUEUED);

            /** Connected to some online network: download to Cache */
            (new File(cache.getDirectory())).mkdirs();
            // The path is created, stored in the map and read back for TO_PATH, so map and
            // downloader agree on it.
            String toPath = cache.createPath(filename);
            cache.setPath(filename, toPath);

            /** If autoplay is set, play it later on the broadcast which will be sent when
             *  the downloaded file is ready */
            Intent downloadIntent = new Intent(this, FileDownloader.class);
            downloadIntent.putExtra("com.obtano.guccigangremix.extra.FROM_URI", filename);
            downloadIntent.putExtra("com.obtano.guccigangremix.extra.TO_PATH", cache.getPath(filename));
            downloadIntent.putExtra("com.obtano.guccigangremix.extra.ACCEPT_HEADER", "audio/*");
            downloadIntent.putExtra("com.obtano.guccigangremix.extra.AUTOPLAY", autoplay);
            // FileDownloaderReceiver compares this with currentFilename; if another file is
            // selected before the reply, the reply is not treated as selected.
            downloadIntent.putExtra("com.obtano.guccigangremix.extra.AUDIO_CACHE_FILENAME", currentFilename);
            downloadIntent.putExtra("com.obtano.guccigangremix.extra.TIMESTAMP", System.currentTimeMillis());
            if (pendingIntent != null)
                downloadIntent.putExtra("com.obtano.guccigangremix.extra.AUTOPLAY_INTENT", pendingIntent);

            /** Download the file only if missing */
            downloadIntent.putExtra("com.obtano.guccigangremix.extra.OVERWRITE", false);

            /** Refuse HTML files */
            ArrayList<String> mimeTypes = new ArrayList<>();
            mimeTypes.add("text/html");
            downloadIntent.putStringArrayListExtra(
                "com.obtano.guccigangremix.extra.UNACCEPTABLE_MIME_TYPES",
                mimeTypes
            );
            startService(downloadIntent);

            // Tracked so a repeated request returns early and the DOWNLOADING reply does not count
            // the URI again.
            trackQueued(filename);

            done = true;
        }
        return done;
    }

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled; the CANCELLED reply from FileDownloader then
     * sets the status and releases the counter through the receiver.
     */
    public final void cancelDownload(String filename) {
        if (cache != null && filename != null && filename.length() > 0) {
            CacheItem.Status status = cache.getStatus(filename);
            if (
                status == CacheItem.Status.QUEUED ||
                status == CacheItem.Status.DOWNLOADING
            ) {
                Intent cancelIntent = new Intent("com.obtano.guccigangremix.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.obtano.guccigangremix.extra.FROM_URI", filename);
                cancelIntent.putExtra("com.obtano.guccigangremix.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.obtano.guccigangremix.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns false when offline, when the item is not in cache, or on a null or empty name. With
     * a file on disk it is deleted in the background; a missing file just resets the item without
     * a broadcast; an empty path changes nothing yet still returns true.
     */
    public final boolean deleteItem(String filename) {
        boolean done = false;
        if (cache == null || filename == null || filename.length() == 0) return false;

        if (NetworkUtils.isConnected()) {
            /** Connected to some online network */
            if (cache.isInCache(filename)) {
                final String path = cache.getPath(filename);
                if (path != null && path.length() > 0) {
                    if ((new File(path)).exists()) {
                        /** Delete local file */
                        (new DeleteFileTask(new DeleteFileTask.Listener() {
                            @Override
                            public final void onDeleteResult(boolean result) {
                                // The callback reads the cache field when it runs, which is the
                                // map in use at that moment.
                                if (result) {
                                    cache.setDownloaded(filename, false);
                                    cache.setStatus(filename, CacheItem.Status.READY);
                                    broadcastDeleted(filename, path);
                                } else {
                                    broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        })).execute(path);
                    } else {
                        /** File is already gone: just reset the item */
                        cache.setDownloaded(filename, false);
                        cache.setStatus(filename, CacheItem.Status.READY);
                    }
                }
                done = true;
            }
        }

        return done;
    }

    /**
     * With no map, an empty item is returned instead of null.
     */
    public final CacheItem getItem(String filename) {
        if (cache != null) return cache.getItem(filename);
        else return CacheItem.empty();
    }

    public final boolean isPresent(String filename) {
        if (cache != null) {
            return cache.isPresent(filename);
        } else {
            return false;
        }
    }

    /**
     * False when no map is in use, so callers start a download rather than use a path.
     */
    public final boolean isInCache(String filename) {
        if (cache != null) {
            return cache.isInCache(filename);
        } else {
            return false;
        }
    }

    /**
     * An empty string rather than null when no map is in use.
     */
    public final String getItemPath(String filename) {
        if (cache != null) {
            return cache.getPath(filename);
        } else {
            return "";
        }
    }

    /**
     * Switches the cache file in use. The same name changes nothing. With no current name, the map
     * in use is merged into the new file's map. Otherwise the current map is registered and saved
     * under its own name, e.g. "a", before selectItem loads or takes "b" without merging. A null
     * name throws.
     */
    public final void setCurrentItem(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (!filename.equals(currentFilename)) {
                    if (currentFilename != null && currentFilename.length() > 0) {
                        putCacheMap(currentFilename, cache);
                        saveItem(currentFilename);
                    } else {
                        selectItem(filename, true);
                        return;
                    }
                } else {
                    return;
                }
            }

            // Also reached when no map is in use, so a fresh or registered map is taken without
            // merging.
            selectItem(filename, false);
        }
    }

    /**
     * Receives each status change after its STATUS_CHANGE broadcast, when not null.
     */
    private AudioCache.StatusListener statusCallback;
    /**
     * Writes to the map in use only; calls after onDestroy are ignored.
     */
    public final void setProgress(String filename, int percentage) {
        if (cache != null) {
            cache.setProgress(filename, percentage);
        }
    }

    public final void setStatus(String filename, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(filename, status);
        }
    }

    /**
     * Pinning is stored as the map's downloaded flag.
     */
    public final void setPinned(String filename, boolean pinned) {
        if (cache != null) {
            cache.setDownloaded(filename, pinned);
        }
    }
}
