/*
 * Runs on the Audio203130 screen when a track's info cannot be read, so dialog 3 does not stay
 * open with nothing to follow.
 */
package com.VelvoRo.DiscoDangdutOffline;

import android.widget.Toast;

final class Audio203130ErrorRunnable implements Runnable {
	final Audio203130 audio;
	Audio203130ErrorRunnable(Audio203130 activity) {
		audio = activity;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// Dismisses dialog 3 and shows a long toast instead of the info.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
