/*
 * Carries one item's playlist lookup back to the Audio203134 screen: a result goes to
 * showTrackInfo, and the URL of certain errors is kept in the screen's lastBadHtml.
 */
package com.VelvoRo.DiscoDangdutOffline;

final class Audio203134PlaylistCallback implements AudioTaskHost.PlaylistCallback
{

    @Override
    public final void onResult(ShoutcastInfo result)
    {
      // Passes on the item this callback was created for, together with the result.
      outer.showTrackInfo(item, result);
    }
  
    @Override
    public final void onError(String url, int errorType)
    {
      switch(errorType)
      {
      // Only error types -3 and -1 record the URL in lastBadHtml; others are ignored.
      case -3:
      case -1:
        outer.lastBadHtml = url;
        break;
      default:
        break;
      }
    }

    /**
     * The item the lookup was started for; onResult does not receive it, so it is kept here.
     */
    final AudioItem item;

    final Audio203134 outer;
    
    Audio203134PlaylistCallback(final Audio203134 activity, final AudioItem item)
    {
      super();
      outer = activity;
      this.item = item;
    } //end Audio203134PlaylistCallback
    
} //end class Audio203134PlaylistCallback
