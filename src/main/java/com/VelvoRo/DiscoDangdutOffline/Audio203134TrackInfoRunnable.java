/*
 * Shows the Audio203134 screen's dialog 2 for an item whose tags are not read, with only its title
 * and description filled in.
 */
package com.VelvoRo.DiscoDangdutOffline;

final class Audio203134TrackInfoRunnable implements Runnable

{

    @Override
    public final void run()
    {
      // Shows the same dialog as with track info, but everything except title and description is
      // blank.
      outer.removeDialog(3);
      outer.resetTrackInfo();
      // Here prepareTrackInfo runs before the fields are set, whereas the info callback calls it
      // after applying the labels.
      outer.prepareTrackInfo();
      outer.trackInfoTitle = item.title;
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      outer.applyTrackInfoLabels();
      outer.showingTrackInfo = true;
      outer.showDialog(2);
    }
    
    final AudioItem item;
    final Audio203134 outer;
    
    Audio203134TrackInfoRunnable(final Audio203134 activity, final AudioItem item)
    {
      super();
      outer = activity;
      this.item = item;
    }
    
} //end class Audio203134TrackInfoRunnable
