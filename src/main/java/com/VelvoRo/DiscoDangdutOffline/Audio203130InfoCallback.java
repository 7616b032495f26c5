/*
 * Receives the tags read for one item and shows them in the Audio203130 screen's dialog 2, taking
 * title and description from the item and artist, album and year from the tags.
 */
package com.VelvoRo.DiscoDangdutOffline;

final class Audio203130InfoCallback implements InfoCallback {
	final Audio203130 audio;
	final AudioItem item;
	Audio203130InfoCallback(Audio203130 activity, AudioItem audioItem) {
		item = audioItem;
		audio = activity;
	}


	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed first. Dialog 2 is shown only after all fields are set and the
		// labels applied.
		audio.removeDialog(3);
		// Clears the previous track's values before new ones are set, so none of them linger.
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year set to empty strings
		// rather than null.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Tags read from a file carry no stream data, so the shoutcast field is always blanked
		// here.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.applyTrackInfoLabels();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfo();
		audio.showDialog(2);
	}
}
