/*
 * Carries the outcome of a playlist lookup for one item back to the Audio203130 screen: a result
 * goes to its track info display, and some errors store the URL in the screen.
 */
package com.VelvoRo.DiscoDangdutOffline;

final class Audio203130PlaylistCallback implements AudioTaskHost.PlaylistCallback {
	final Audio203130 audio;
	final AudioItem item;
	Audio203130PlaylistCallback(Audio203130 activity, AudioItem audioItem) {
		item = audioItem;
		audio = activity;
	}

	@Override
	public final void onResult(ShoutcastInfo trackInfo) {
		audio.showTrackInfo(item, trackInfo);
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
