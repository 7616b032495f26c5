package com.VelvoRo.DiscoDangdutOffline;

final class Audio203130$18 implements Runnable {
	final Audio203130 audio;
	final AudioItem bead;
	Audio203130$18(Audio203130 audio3130, AudioItem audioitem) {
		bead = audioitem;
		audio = audio3130;
	}

	@Override
	public final void run() {
		// Shows dialog 2 with only the item's title and description. Artist, album, year and
		// stream fields are left empty.
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.prepareTrackInfo();
		audio.trackInfoTitle = bead.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = bead.description;
		audio.applyTrackInfoLabels();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
