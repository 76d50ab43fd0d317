package com.obtano.guccigangremix;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Action SET_DOWNLOADED: records a finished download (extras KEY, PATH) in a cache file that is
 * not the current one (extra AUDIO_CACHE_FILENAME). The map comes from the registry
 * (AudioCacheService.getCacheMap), or else from the file; the item is marked downloaded at PATH
 * with status DOWNLOADED and the map is written back. Broadcasts SAVED (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT echoed) or ERROR (KEY). Started with startForegroundService, so each start
 * enters the foreground on the "audio_cache" channel.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.obtano.guccigangremix.AudioCacheUpdater.";
    private static final String EXTRA_PREFIX = "com.obtano.guccigangremix.extra.";
    private static final int NOTIFICATION_ID = 0x0aca0002;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.enterForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !(PREFIX + "action.SET_DOWNLOADED").equals(intent.getAction())) return;
        String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        String path = intent.getStringExtra(EXTRA_PREFIX + "PATH");
        if (key == null || key.length() == 0) return;

        String result = "ERROR";
        if (filename != null && filename.length() > 0 && path != null && path.length() > 0) {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    map = new AudioCacheMap(null);
                    try {
                        InputStream in = openFileInput(filename);
                        try {
                            map.readFrom(in);
                        } finally {
                            in.close();
                        }
                    } catch (FileNotFoundException e) {
                        // A new cache file
                    }
                }
                map.setPath(key, path);
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);

                OutputStream out = openFileOutput(filename, MODE_PRIVATE);
                try {
                    map.writeTo(out);
                    result = "SAVED";
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                result = "ERROR";
            }
        }

        Intent broadcast = new Intent(PREFIX + "broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_PREFIX + "KEY", key);
        if ("SAVED".equals(result)) {
            broadcast.putExtra(EXTRA_PREFIX + "PATH", path);
            broadcast.putExtra(EXTRA_PREFIX + "AUTOPLAY", intent.getBooleanExtra(EXTRA_PREFIX + "AUTOPLAY", false));
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT");
            if (autoplayIntent != null) broadcast.putExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT", autoplayIntent);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
