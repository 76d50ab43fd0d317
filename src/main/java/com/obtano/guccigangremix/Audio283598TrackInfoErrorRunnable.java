package com.obtano.guccigangremix;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a long toast saying track info is unavailable.
 */
final class Audio283598TrackInfoErrorRunnable implements Runnable {
	final Audio283562 owner;

	Audio283598TrackInfoErrorRunnable(Audio283562 audio) {
		owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio283562.DIALOG_GETTING_METADATA);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
