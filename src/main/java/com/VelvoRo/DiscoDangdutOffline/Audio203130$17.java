package com.VelvoRo.DiscoDangdutOffline;

final class Audio203130$17 implements InfoCallback {
	final Audio203130 audio;
	final AudioItem bead;
	Audio203130$17(Audio203130 audio3130, AudioItem audioitem) {
		bead = audioitem;
		audio = audio3130;
	}


	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed first. Dialog 2 is shown only after all fields are set and the
		// labels applied.
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.trackInfoTitle = bead.title;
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
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = bead.description;
		audio.applyTrackInfoLabels();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfo();
		audio.showDialog(2);
	}
}
