/*
 * Copies an AudioItem's track into a public sound folder, registers it in the media store and
 * makes that entry the default sound of a RingtoneManager type taken from the intent.
 * onHandleIntent opens the track's bytes and then picks a path by Android version. From Android 10
 * the media store row is inserted first and the bytes are written through its uri. Before that the
 * bytes are copied to the public folder and the finished file is inserted. describe, directoryFor
 * and fileNameOf serve both paths, and each non-null intent ends in one local broadcast carrying
 * the type.
 */
package com.obtano.guccigangremix;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the public ringtones, notifications or alarms folder, adds it to the
 * media store and makes it the default sound of that type. Answers with the local broadcast
 * RINGTONE_SET or ERROR (category DEFAULT).
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";

    /**
     * The folder is read only for asset items. The type defaults to TYPE_RINGTONE when absent and
     * is echoed in the reply broadcast.
     */
    public static final String EXTRA_AUDIO_ITEM = "com.obtano.guccigangremix.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.obtano.guccigangremix.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.obtano.guccigangremix.SetRingtoneService.RINGTONE_TYPE";

    /**
     * One of these two actions is sent for each non-null intent, with category DEFAULT and the
     * type extra.
     */
    public static final String BROADCAST_RINGTONE_SET = "com.obtano.guccigangremix.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.obtano.guccigangremix.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        // The name given to IntentService names its worker thread, where intents are handled one
        // at a time.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent gets no reply broadcast at all, unlike an intent with a missing item.
        if (intent == null) {
            return;
        }
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // done turns true only after the default sound is set. A missing item or uri, a null media
        // store uri or any caught exception replies ERROR.
        boolean done = false;
        if (item != null && item.uri != null) {
            try {
                // The stream is closed in the finally below on either path, even when writing
                // fails. A failure to open it goes straight to the catch.
                final InputStream in = openTrack(item, folder);
                final Uri uri;
                try {
                    // Q is Android 10. Below it the File overload registers the file that
                    // copyToPublicDirectory wrote, so the two overloads differ only by their first
                    // argument.
                    uri = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                            ? addToMediaStore(in, item, type)
                            : addToMediaStore(copyToPublicDirectory(in, item, type), item, type);
                } finally {
                    in.close();
                }
                // insert may return null, and then no default is set and done stays false.
                if (uri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    done = true;
                }
            } catch (IOException | RuntimeException e) {
                // RuntimeException is caught too, so a failing content resolver or RingtoneManager
                // call still ends in the ERROR broadcast.
                Log.w(TAG, "Unable to set " + item.uri + " as sound type " + type, e);
            }
        }

        final Intent result = new Intent(done ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * The asset under the folder, the audio cache's copy, the remote file, or the local file.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        // Asset items are opened as folder + "/" + uri from the app's assets, never from the cache
        // or the network.
        if (item.isAsset()) {
            return getAssets().open(folder + "/" + item.uri);
        }
        // A copy cached by AudioCacheService is used before the network for any non-asset uri.
        final String cached = AudioCacheService.cachedPathFor(this, item.uri);
        if (cached != null) {
            return new FileInputStream(cached);
        } else if (item.uri.startsWith("http:") || item.uri.startsWith("https:")) {
            return new URL(item.uri).openStream();
        }
        // Anything else is read as a local file: a file: uri gives its path, and a uri whose
        // getPath is null falls back to the raw string.
        final Uri uri = Uri.parse(item.uri);
        return new FileInputStream(uri.getPath() != null ? uri.getPath() : item.uri);
    }

    /**
     * Before Android 10: the track is written into the public folder of its type and the file
     * is added to the media store.
     */
    private File copyToPublicDirectory(InputStream in, AudioItem item, int type) throws IOException {
        // For example, TYPE_ALARM maps to DIRECTORY_ALARMS.
        final File directory = Environment.getExternalStoragePublicDirectory(directoryFor(type));
        // An existing directory is kept. If a missing one cannot be created, the request ends in
        // ERROR.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Unable to create " + directory);
        }
        // A file already holding the same sanitized name is truncated and overwritten by the
        // FileOutputStream.
        final File file = new File(directory, fileNameOf(item.uri));
        final OutputStream out = new FileOutputStream(file);
        try {
            copy(in, out);
        } finally {
            out.close();
        }
        return file;
    }

    private Uri addToMediaStore(File file, AudioItem item, int type) {
        final String path = file.getAbsolutePath();
        final ContentValues values = describe(file.getName(), item, type);
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.SIZE, file.length());

        // A copy set earlier under the same path is replaced.
        final Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        try {
            // A RuntimeException from delete is swallowed so that the insert is still tried.
            getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        } catch (RuntimeException e) {
            // Nothing to replace.
        }
        return getContentResolver().insert(contentUri, values);
    }

    /**
     * From Android 10: the media store makes the entry in the public folder of the type, and the
     * track is written through it.
     */
    private Uri addToMediaStore(InputStream in, AudioItem item, int type) throws IOException {
        // This path has no DATA or SIZE. RELATIVE_PATH places the entry in the type's public
        // folder, e.g. Notifications for TYPE_NOTIFICATION.
        final ContentValues values = describe(fileNameOf(item.uri), item, type);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryFor(type));
        final Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // A null row returns without writing and without throwing, so onHandleIntent replies
        // ERROR.
        if (uri == null) {
            return null;
        }
        // A null output stream becomes an IOException so that the caller's catch reports it.
        final OutputStream out = getContentResolver().openOutputStream(uri);
        if (out == null) {
            throw new IOException("Unable to write " + uri);
        }
        try {
            copy(in, out);
        } finally {
            out.close();
        }
        return uri;
    }

    private static ContentValues describe(String fileName, AudioItem item, int type) {
        // The MIME type comes from the name's extension. A name with no known extension, such as
        // sound.mp3 replaced by "sound", falls back to audio/mpeg.
        String mimeType = URLConnection.guessContentTypeFromName(fileName);
        if (mimeType == null) {
            mimeType = "audio/mpeg";
        }
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        // A null or empty title falls back to the file name.
        values.put(MediaStore.MediaColumns.TITLE,
                (item.title != null && item.title.length() > 0) ? item.title : fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        if (item.artist != null) {
            values.put(MediaStore.Audio.Media.ARTIST, item.artist);
        }
        // At most one of the three flags is true. A type other than these three sets none of them,
        // while directoryFor still files it under Ringtones.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        return values;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 8192-byte chunks until read returns -1. Neither stream is closed here; the
        // callers close them.
        final byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    /**
     * TYPE_RINGTONE and any unknown type both map to the ringtones folder.
     */
    private static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * The last path segment of the uri, without a query, as a file name.
     */
    private static String fileNameOf(String uri) {
        String name = uri;
        final int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        // With no slash, lastIndexOf gives -1, so the whole string is kept.
        name = name.substring(name.lastIndexOf('/') + 1);
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        // A uri ending in a slash leaves an empty name, which becomes sound.mp3.
        return name.length() > 0 ? name : "sound.mp3";
    }
}
