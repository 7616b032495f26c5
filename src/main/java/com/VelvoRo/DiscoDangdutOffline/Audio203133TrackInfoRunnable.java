/*
 * Shows track info for an AudioItem with no lookup result. Title and description come from the
 * item, the other fields are set empty, and dialog 3 gives way to dialog 2.
 */
package com.VelvoRo.DiscoDangdutOffline;

final class Audio203133TrackInfoRunnable implements Runnable {
    final Audio203133 owner;
    final AudioItem item;

    Audio203133TrackInfoRunnable(final Audio203133 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        // Unlike the info callback, prepareTrackInfo runs here before the fields are filled in.
        owner.prepareTrackInfo();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.applyTrackInfoLabels();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
