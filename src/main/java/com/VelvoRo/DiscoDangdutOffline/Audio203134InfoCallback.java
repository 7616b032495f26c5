/*
 * Fills the Audio203134 screen's track info fields from the tags read for one item and then shows
 * dialog 2. The fields live on the screen and are shared by every path that shows this dialog, so
 * each call resets them first.
 */
package com.VelvoRo.DiscoDangdutOffline;

final class Audio203134InfoCallback implements InfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown further down, so the two are not open
        // together.
        outer.removeDialog(3);
        outer.resetTrackInfo();
       
        // The title and description always come from the item. Artist, album and year are blanked
        // when trackInfo is null.
        outer.trackInfoTitle = item.title;
        if(trackInfo != null)
        {
          outer.trackInfoArtist = trackInfo.artist;
          outer.trackInfoAlbum = trackInfo.album;
          outer.trackInfoYear = trackInfo.year;
        }
        else
        {
          outer.trackInfoArtist = "";
          outer.trackInfoAlbum = "";
          outer.trackInfoYear = "";
        }
        // Read tags hold no stream data, so the shoutcast field is always empty on this path.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Fields are filled before refreshing and before dialog 2 is shown, so it displays current
        // values.
        outer.applyTrackInfoLabels();
        outer.showingTrackInfo = true;
 
        outer.prepareTrackInfo();
        outer.showDialog(2);
    } //end onTrackInfo(TrackInfo)

    final AudioItem item;
    final Audio203134 outer;
    
    Audio203134InfoCallback(final Audio203134 activity, final AudioItem item)
    {
      super();
      outer = activity;
      this.item = item;
    } //end Audio203134InfoCallback
    
} //end class Audio203134InfoCallback
