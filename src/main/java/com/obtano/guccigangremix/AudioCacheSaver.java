package com.obtano.guccigangremix;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under the extra FILENAME (AudioCacheService.getCacheMap) to that
 * private file, then broadcasts SAVED, or ERROR when there is no map or the write fails. Both
 * carry FILENAME. Started with startForegroundService, so each start enters the foreground on
 * the "audio_cache" channel that AudioCacheService creates.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.obtano.guccigangremix.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.obtano.guccigangremix.extra.FILENAME";
    private static final int NOTIFICATION_ID = 0x0aca0001;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        enterForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Puts the service (the saver or the updater) in the foreground with the "saving" notification.
     */
    static void enterForeground(Service service, int notificationId) {
        service.startForeground(notificationId, new NotificationCompat.Builder(service.getApplicationContext(), "audio_cache")
            .setContentTitle(service.getString(R.string.audio_cache_saving))
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        if (filename == null || filename.length() == 0) return;

        String result = "ERROR";
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map != null) {
            try {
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

        Intent broadcast = new Intent(PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
