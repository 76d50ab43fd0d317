package com.obtano.guccigangremix;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The entries of one cache file, keyed by the item's URI: status, path of the downloaded file,
 * downloaded flag and progress. Every method is synchronized, because the loader, the saver and
 * the updater reach the same maps from their worker threads through
 * AudioCacheService.getCacheMap(). Listeners are called outside the lock.
 * <p/>
 * The private file format is one line per entry: status, downloaded, progress, path and key,
 * separated by tabs.
 */
class AudioCacheMap {
    /**
     * A shared sentinel for "no map"; never given listeners.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Told about files the map deletes itself: in merge(), a second copy of an entry's file.
     */
    interface DeleteListener {
        void onFileDeleted(String key, String filename, boolean result);
    }

    AudioCache.StatusListener statusListener;
    DeleteListener deleteListener;

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * The application context, for the cache directory. Set by init().
     */
    private static Context appContext;

    private static final class Entry {
        CacheItem.Status status = CacheItem.Status.NONE;
        String path = "";
        boolean downloaded;
        int progress;
    }

    private final Map<String, Entry> entries = new LinkedHashMap<>();

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Must be called (AudioCacheService.onCreate does) before getDirectory() or createPath().
     */
    static void init(Context context) {
        if (context != null) appContext = context.getApplicationContext();
    }

    synchronized boolean isPresent(String key) {
        return key != null && entries.containsKey(key);
    }

    /**
     * True when the entry is downloaded and has a path.
     */
    synchronized boolean isInCache(String key) {
        Entry entry = key != null ? entries.get(key) : null;
        return entry != null && entry.downloaded && entry.path.length() > 0;
    }

    /**
     * "" for unknown keys and for entries without a path.
     */
    synchronized String getPath(String key) {
        Entry entry = key != null ? entries.get(key) : null;
        return entry != null ? entry.path : "";
    }

    synchronized void setPath(String key, String path) {
        if (key != null) entry(key).path = path != null ? path : "";
    }

    /**
     * The folder of the downloaded files: "audio" in the app's cache directory.
     */
    String getDirectory() {
        if (appContext == null) throw new IllegalStateException("AudioCacheMap.init() was not called");
        return new File(appContext.getCacheDir(), "audio").getPath();
    }

    /**
     * A path in getDirectory() for the key: a hash of the key and the last segment of its path,
     * so the same key always gets the same file and keeps its extension.
     */
    String createPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        name = name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        if (name.length() > 64) name = name.substring(name.length() - 64);
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    /**
     * Creates the entry when it is missing.
     */
    void setStatus(String key, CacheItem.Status status) {
        if (key == null || status == null) return;
        synchronized (this) {
            entry(key).status = status;
        }
        AudioCache.StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(key, status);
    }

    /**
     * NONE for unknown keys.
     */
    synchronized CacheItem.Status getStatus(String key) {
        Entry entry = key != null ? entries.get(key) : null;
        return entry != null ? entry.status : CacheItem.Status.NONE;
    }

    synchronized void setDownloaded(String key, boolean downloaded) {
        if (key != null) entry(key).downloaded = downloaded;
    }

    synchronized void setProgress(String key, int percent) {
        if (key != null) entry(key).progress = percent;
    }

    /**
     * The empty item for unknown keys.
     */
    synchronized CacheItem getItem(String key) {
        Entry entry = key != null ? entries.get(key) : null;
        return entry != null ? new CacheItem(entry.downloaded, key, entry.status) : CacheItem.empty();
    }

    /**
     * Takes in the entries of other, which is the more recent map: its status and progress win,
     * the downloaded flag is kept if either map has it. When both hold a downloaded file for a key
     * under different paths, this map's file is kept and other's is deleted.
     */
    void merge(AudioCacheMap other) {
        if (other == null || other == this) return;
        // Copied first, so the two locks are never held together.
        final Map<String, Entry> from = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, Entry> e : other.entries.entrySet()) {
                Entry copy = new Entry();
                copy.status = e.getValue().status;
                copy.path = e.getValue().path;
                copy.downloaded = e.getValue().downloaded;
                copy.progress = e.getValue().progress;
                from.put(e.getKey(), copy);
            }
        }
        final List<String[]> duplicates = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, Entry> e : from.entrySet()) {
                Entry in = e.getValue();
                Entry to = entries.get(e.getKey());
                if (to == null) {
                    to = entry(e.getKey());
                    to.path = in.path;
                    to.downloaded = in.downloaded;
                } else if (in.downloaded && in.path.length() > 0) {
                    if (!to.downloaded || to.path.length() == 0) {
                        to.path = in.path;
                        to.downloaded = true;
                    } else if (!to.path.equals(in.path)) {
                        duplicates.add(new String[] { e.getKey(), in.path });
                    }
                }
                to.status = in.status;
                to.progress = in.progress;
            }
        }
        for (final String[] duplicate : duplicates) {
            if (new File(duplicate[1]).exists()) {
                new DeleteFileTask(new DeleteFileTask.Listener() {
                    @Override
                    public void onDeleteResult(boolean result) {
                        DeleteListener listener = deleteListener;
                        if (listener != null) listener.onFileDeleted(duplicate[0], duplicate[1], result);
                    }
                }).execute(duplicate[1]);
            }
        }
    }

    /**
     * Reads entries written by writeTo() into this map; lines that do not parse are skipped.
     */
    synchronized void readFrom(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            String[] fields = line.split("\t", 5);
            if (fields.length < 5 || fields[4].length() == 0) continue;
            try {
                Entry entry = new Entry();
                entry.status = CacheItem.Status.valueOf(fields[0]);
                entry.downloaded = Boolean.parseBoolean(fields[1]);
                entry.progress = Integer.parseInt(fields[2]);
                entry.path = fields[3];
                entries.put(fields[4], entry);
            } catch (IllegalArgumentException e) {
                // A line from another format: skipped
            }
        }
    }

    synchronized void writeTo(OutputStream out) throws IOException {
        Writer writer = new BufferedWriter(new OutputStreamWriter(out, UTF_8));
        for (Map.Entry<String, Entry> e : entries.entrySet()) {
            Entry entry = e.getValue();
            writer.write(entry.status.name() + "\t" + entry.downloaded + "\t" + entry.progress + "\t" + entry.path + "\t" + e.getKey() + "\n");
        }
        writer.flush();
    }

    private Entry entry(String key) {
        Entry entry = entries.get(key);
        if (entry == null) {
            entry = new Entry();
            entries.put(key, entry);
        }
        return entry;
    }
}
