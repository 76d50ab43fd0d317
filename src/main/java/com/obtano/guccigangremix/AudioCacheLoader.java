/*
 * Runs on the IntentService worker thread, one intent at a time, so queued loads never overlap.
 */
package com.obtano.guccigangremix;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a private cache file (extra FILENAME) into a new AudioCacheMap, registers it with
 * AudioCacheService.putCacheMap(FILENAME, map) and then broadcasts LOADED; FILE_NOT_FOUND or
 * ERROR otherwise. Every broadcast carries FILENAME and echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.obtano.guccigangremix.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.obtano.guccigangremix.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.obtano.guccigangremix.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        // A missing or empty name ends the intent with no broadcast at all.
        if (filename == null || filename.length() == 0) return;

        String result;
        try {
            InputStream in = openFileInput(filename);
            try {
                // The map starts with no delete listener.
                AudioCacheMap map = new AudioCacheMap(null);
                map.readFrom(in);
                // Registered only after readFrom finishes, so a read that throws leaves the
                // registry unchanged.
                AudioCacheService.putCacheMap(filename, map);
                result = "LOADED";
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }

        // For example, a successful read gives the action
        // "com.obtano.guccigangremix.AudioCacheLoader.broadcast.LOADED".
        Intent broadcast = new Intent(PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // The flag is only passed back; this service does not act on it.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
