package com.obtano.guccigangremix;

import android.widget.Toast;

/**
 * Removes the progress dialog and shows a long toast saying the track info could not be fetched.
 */
final class Audio283562TrackInfoErrorRunnable implements Runnable {
	final Audio283562 outer;
    Audio283562TrackInfoErrorRunnable(Audio283562 audio283562) {
        super();
        outer = audio283562;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio283562.DIALOG_GETTING_METADATA);
        Toast.makeText(outer, com.obtano.guccigangremix.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
