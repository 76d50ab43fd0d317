package com.obtano.guccigangremix;

import android.widget.Toast;

/**
 * An adapted {@link Runnable} to run when there was an error getting track info.
 */
final class Audio283571TrackInfoErrorRunnable implements Runnable {

    final Audio283591 outer;

    /**
     * @param outer The activity that owns this runnable.
     */
    Audio283571TrackInfoErrorRunnable(Audio283591 outer) {
        this.outer = outer;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        // dialog 3 is the loading dialog
        outer.removeDialog(3);
        // The loading dialog is removed first, so a failed fetch leaves no dialog open and the
        // toast is the only feedback.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
