/*
 * Shows the Audio203130 screen's dialog 2 for an item whose tags are not read, using only its
 * title and description.
 */
package com.VelvoRo.DiscoDangdutOffline;

final class Audio203130TrackInfoRunnable implements Runnable {
	final Audio203130 audio;
	final AudioItem item;
	Audio203130TrackInfoRunnable(Audio203130 activity, AudioItem audioItem) {
		item = audioItem;
		audio = activity;
	}

	@Override
	public final void run() {
		// Shows dialog 2 with only the item's title and description. Artist, album, year and
		// stream fields are left empty.
		audio.removeDialog(3);
		audio.resetTrackInfo();
		// Here prepareTrackInfo runs before the fields are set, whereas the info callback calls it
		// after the labels are applied.
		audio.prepareTrackInfo();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.applyTrackInfoLabels();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
