/*
 * Fills the owner's track-info fields when a TrackInfo lookup answers, then replaces dialog 3 with
 * dialog 2. Title and description come from the AudioItem given at construction, and artist, album
 * and year come from the result.
 */
package com.VelvoRo.DiscoDangdutOffline;

final class Audio203133InfoCallback implements InfoCallback {
    final Audio203133 owner;
    final AudioItem item;

    Audio203133InfoCallback(final Audio203133 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onTrackInfo(final TrackInfo result) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings rather than null.
        if (result != null) {
            owner.trackInfoArtist = result.artist;
            owner.trackInfoAlbum = result.album;
            owner.trackInfoYear = result.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.applyTrackInfoLabels();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfo();
        owner.showDialog(2);
    }
}
