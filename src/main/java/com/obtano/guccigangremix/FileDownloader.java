/*
 * Runs download requests one after another on the IntentService worker thread. Cancel requests are
 * caught in onStartCommand on the main thread and recorded in a synchronized map, which the worker
 * checks before connecting and between reads. onHandleIntent checks the extras and skips cancelled
 * requests or targets that already exist. It then checks the HTTP status and content type, streams
 * into a .part file with throttled progress broadcasts, and moves the file into place. Each
 * outcome goes out through one of the send methods, which copy the request's identifying extras
 * into the broadcast.
 */
package com.obtano.guccigangremix;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time. The file is written beside
 * TO_PATH and renamed when complete, so TO_PATH only ever holds whole files; without OVERWRITE an
 * existing TO_PATH counts as downloaded at once. Responses whose content type is in
 * UNACCEPTABLE_MIME_TYPES are refused with ERROR.
 * <p/>
 * Local broadcasts (CATEGORY_DEFAULT) com.obtano.guccigangremix.FileDownloader.broadcast.*:
 * DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES as long; TOTAL_BYTES 0 when unknown),
 * DOWNLOADED (AUTOPLAY, AUTOPLAY_INTENT), CANCELLED and ERROR (ERROR_MESSAGE). Each carries
 * FROM_URI, TO_PATH and echoes AUDIO_CACHE_FILENAME.
 * <p/>
 * The action com.obtano.guccigangremix.FileDownloader.action.CANCEL (FROM_URI, TIMESTAMP) is
 * handled in onStartCommand, so it reaches the running download: it cancels every request for
 * FROM_URI made at or before TIMESTAMP.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.obtano.guccigangremix.FileDownloader.";
    private static final String EXTRA_PREFIX = "com.obtano.guccigangremix.extra.";
    private static final int BUFFER_SIZE = 16 * 1024;
    /**
     * Progress is broadcast at most once per 500 ms during the copy, plus a final broadcast at the
     * end.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * The latest cancel time of each URI.
     */
    private final Map<String, Long> cancelTimes = new HashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded here because onStartCommand runs on the main thread even while the worker is
        // busy with a download.
        if (intent != null && (PREFIX + "action.CANCEL").equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
            if (fromUri != null) {
                synchronized (cancelTimes) {
                    // Without TIMESTAMP the current time is used, cancelling every request for
                    // this uri made so far. A later cancel replaces the earlier time.
                    cancelTimes.put(fromUri, intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", System.currentTimeMillis()));
                }
            }
        }
        // The cancel intent is still queued, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        synchronized (cancelTimes) {
            Long cancelTime = cancelTimes.get(fromUri);
            // For example, a request made at 1000 is cancelled by a cancel at 1000 or 1500, but
            // not by one at 900.
            return cancelTime != null && timestamp <= cancelTime;
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any intent with an action, including the queued cancel, is skipped; download requests
        // carry no action.
        if (intent == null || intent.getAction() != null) return;
        String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA_PREFIX + "TO_PATH");
        // A request without TIMESTAMP counts as made at 0, so any cancel for its uri cancels it.
        long timestamp = intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", 0);
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            sendError(intent, getString(R.string.download_error_arguments));
            return;
        }
        // Checked before connecting, so a request cancelled while queued makes no network call.
        if (isCancelled(fromUri, timestamp)) {
            send(intent, "CANCELLED");
            return;
        }

        File target = new File(toPath);
        // An existing target is reported as downloaded, with no progress broadcast, unless
        // OVERWRITE is set.
        if (target.exists() && !intent.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false)) {
            sendDownloaded(intent);
            return;
        }

        // Bytes go into a sibling .part file, so a failed or cancelled download leaves nothing at
        // toPath.
        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            // A timeout shows up as an IOException and is handled by the catch below.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);

            int code = connection.getResponseCode();
            // Any status outside 2xx is an error that carries the code and the message.
            if (code < 200 || code >= 300) {
                sendError(intent, getString(R.string.download_error_http, code, connection.getResponseMessage()));
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null) {
                // Parameters after ';' are dropped and both sides are lowercased, so "Text/HTML;
                // charset=utf-8" matches "text/html".
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                for (String type : unacceptable) {
                    if (mimeType.equals(type.toLowerCase(Locale.US))) {
                        sendError(intent, getString(R.string.download_error_mime_type, mimeType));
                        return;
                    }
                }
            }

            // getContentLength gives -1 when the length is unknown, which becomes a total of 0.
            long totalBytes = Math.max(connection.getContentLength(), 0);
            long progressBytes = 0;
            long lastProgressTime = 0;
            send(intent, "DOWNLOADING");

            File folder = target.getParentFile();
            // If this fails, opening the .part file throws and the catch reports it.
            if (folder != null) folder.mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            boolean cancelled = false;
            try {
                byte[] buffer = new byte[BUFFER_SIZE];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read, so a cancel stops the copy within one buffer; the
                    // chunk just read is not written.
                    if (isCancelled(fromUri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    // lastProgressTime starts at 0, so the first chunk always sends progress.
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgressTime = now;
                        sendProgress(intent, progressBytes, totalBytes);
                    }
                }
            } finally {
                out.close();
                in.close();
            }

            if (cancelled) {
                partFile.delete();
                send(intent, "CANCELLED");
            } else if ((target.exists() && !target.delete()) || !partFile.renameTo(target)) {
                partFile.delete();
                sendError(intent, getString(R.string.download_error_io, toPath));
            } else {
                // With an unknown length, the bytes received are used as the total; for example
                // 5000 bytes with a total of 0 report 5000 of 5000.
                sendProgress(intent, progressBytes, totalBytes > 0 ? totalBytes : progressBytes);
                sendDownloaded(intent);
            }
        } catch (IOException e) {
            // Connection, read or write failures remove any .part file and report the exception
            // text.
            partFile.delete();
            sendError(intent, e.toString());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * A broadcast of the given kind with FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME of the request.
     */
    private Intent createBroadcast(Intent request, String kind) {
        Intent broadcast = new Intent(PREFIX + "broadcast." + kind);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets receivers tell which download a broadcast belongs to;
        // a missing extra is put as null.
        broadcast.putExtra(EXTRA_PREFIX + "FROM_URI", request.getStringExtra(EXTRA_PREFIX + "FROM_URI"));
        broadcast.putExtra(EXTRA_PREFIX + "TO_PATH", request.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        broadcast.putExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME"));
        return broadcast;
    }

    private void send(Intent request, String kind) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(createBroadcast(request, kind));
    }

    private void sendProgress(Intent request, long progressBytes, long totalBytes) {
        Intent broadcast = createBroadcast(request, "PROGRESS");
        broadcast.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", progressBytes);
        broadcast.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", totalBytes);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void sendDownloaded(Intent request) {
        Intent broadcast = createBroadcast(request, "DOWNLOADED");
        broadcast.putExtra(EXTRA_PREFIX + "AUTOPLAY", request.getBooleanExtra(EXTRA_PREFIX + "AUTOPLAY", false));
        // The autoplay PendingIntent is passed on only when the request had one.
        PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT");
        if (autoplayIntent != null) broadcast.putExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT", autoplayIntent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void sendError(Intent request, String message) {
        Intent broadcast = createBroadcast(request, "ERROR");
        broadcast.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
