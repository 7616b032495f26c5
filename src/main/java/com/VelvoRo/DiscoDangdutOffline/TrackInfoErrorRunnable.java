/*
 * Closes the refreshing-info dialog and shows a long toast saying the track info could not be
 * fetched.
 */
package com.VelvoRo.DiscoDangdutOffline;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Audio203135 activity;

	TrackInfoErrorRunnable(Audio203135 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// dialog id 3 = refreshing info
		activity.removeDialog(3);

		Toast myToast = Toast.makeText(activity,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG);

		myToast.show();
	}

}
