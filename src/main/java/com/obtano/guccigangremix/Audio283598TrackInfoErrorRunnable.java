package com.obtano.guccigangremix;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info is unavailable.
 */
final class Audio283598TrackInfoErrorRunnable implements Runnable {
	final Audio283562 owner;

	Audio283598TrackInfoErrorRunnable(Audio283562 audio) {
		owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
