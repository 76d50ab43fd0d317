/*
 * Deletes the given paths in the background and reports on the main thread whether every deletion
 * succeeded.
 */
package com.obtano.guccigangremix;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all were deleted.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
    public interface Listener {
        void onDeleteResult(boolean result);
    }

    private final Listener listener;

    public DeleteFileTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = paths.length > 0;
        for (String path : paths) {
            // Every path is tried even after a failure, because delete runs before result is
            // checked. No paths, or any null or empty path, makes the result false.
            result = path != null && path.length() > 0 && new File(path).delete() && result;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (listener != null) listener.onDeleteResult(result != null && result);
    }
}
