package com.obtano.guccigangremix;

import android.os.AsyncTask;

/**
 * The common type of the background tasks that read track info (stream metadata or tags), so a
 * screen can hold and cancel whichever one is running. A cancelled task calls back nothing.
 *
 * @param <P> What the task is executed with.
 * @param <R> What the background work hands to onPostExecute.
 */
abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R> {
    /** The status page was not the expected Shoutcast line. */
    static final int RESULT_BAD_HTML = -1;
    /** The source could not be reached or read. */
    static final int RESULT_IO_ERROR = -2;
    /** The server answered with a response code other than 200. */
    static final int RESULT_BAD_RESPONSE_CODE = -3;
}
