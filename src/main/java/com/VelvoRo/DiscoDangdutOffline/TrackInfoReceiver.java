/*
 * Fills the activity's track info fields for one audio item from a lookup result, then opens the
 * track info dialog. Title and description always come from the item, while artist, album and year
 * come from the result, or are empty strings when it is null.
 */
package com.VelvoRo.DiscoDangdutOffline;

final class TrackInfoReceiver implements InfoCallback {

	final Audio203135 activity;
	final AudioItem item;

	TrackInfoReceiver(Audio203135 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo result) {
		// dialog ids: 3 = refreshing info, 2 = track info
		activity.removeDialog(3);

		activity.resetTrackInfo();

		activity.trackInfoTitle = item.title;

		if (result != null) {
			activity.trackInfoArtist = result.artist;
			activity.trackInfoAlbum = result.album;
			activity.trackInfoYear = result.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		// Always cleared here, since this lookup result carries no shoutcast data.
		activity.trackInfoShoutcast = "";

		activity.trackInfoDescription = item.description;

		activity.applyTrackInfoLabels();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfo();
		activity.showDialog(2);
	}

}
