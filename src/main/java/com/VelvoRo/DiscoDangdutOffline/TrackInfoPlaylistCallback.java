/*
 * Hands a lookup result for one audio item to the activity's showTrackInfo; on error codes -3 or
 * -1 it keeps the bad response text in lastBadHtml, and other codes are ignored.
 */
package com.VelvoRo.DiscoDangdutOffline;

final class TrackInfoPlaylistCallback implements AudioTaskHost.PlaylistCallback {

	final Audio203135 activity;
	final AudioItem item;

	TrackInfoPlaylistCallback(Audio203135 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onResult(ShoutcastInfo result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public void onError(String badString, int statusCode) {
		switch (statusCode) {
		case -3:
		case -1:
			activity.lastBadHtml = badString;
			break;
		default:
			break;
		}
	}
	
}
