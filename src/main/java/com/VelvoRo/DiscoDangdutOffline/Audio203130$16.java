package com.VelvoRo.DiscoDangdutOffline;

final class Audio203130$16 implements AudioTaskHost.PlaylistCallback {
	final Audio203130 audio;
	final AudioItem bead;
	Audio203130$16(Audio203130 audio3130, AudioItem audioitem) {
		bead = audioitem;
		audio = audio3130;
	}

	@Override
	public final void onResult(ShoutcastInfo trackInfo) {
		audio.showTrackInfo(bead, trackInfo);
	}

	@Override
	public final void onError(String newUrl, int responseCode) {
		// Only codes -3 and -1 record the URL in lastErrorPage; every other code is ignored.
		switch (responseCode) {
		default:
			break;
		case -3:
		case -1:
			audio.lastErrorPage = newUrl;
			break;
		}
	}
}
