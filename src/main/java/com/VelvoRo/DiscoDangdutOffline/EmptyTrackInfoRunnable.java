package com.VelvoRo.DiscoDangdutOffline;

/**
 * Same display as TrackInfoReceiver with no lookup result, but the lookup's item is dropped before
 * the fields are filled.
 */
final class EmptyTrackInfoRunnable implements Runnable {

	final Audio203135 activity;
	final AudioItem item;

	EmptyTrackInfoRunnable(Audio203135 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void run() {
		// dialog ids: 3 = refreshing info, 2 = track info
		activity.removeDialog(3);

		activity.resetTrackInfo();

		activity.prepareTrackInfo();

		activity.trackInfoTitle = item.title;

		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";

		activity.trackInfoDescription = item.description;

		activity.applyTrackInfoLabels();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
