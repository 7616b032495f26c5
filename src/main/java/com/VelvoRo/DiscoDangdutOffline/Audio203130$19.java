package com.VelvoRo.DiscoDangdutOffline;

import android.widget.Toast;

final class Audio203130$19 implements Runnable {
	final Audio203130 audio;
	Audio203130$19(Audio203130 audio3130) {
		audio = audio3130;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// Dismisses dialog 3 and shows a long toast instead of the info.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
