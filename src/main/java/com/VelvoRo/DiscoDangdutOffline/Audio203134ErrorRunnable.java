/*
 * Runs on the Audio203134 screen when a track's info cannot be read, so dialog 3 does not stay
 * open and the user learns of the failure.
 */
package com.VelvoRo.DiscoDangdutOffline;

import android.widget.Toast;

final class Audio203134ErrorRunnable implements Runnable

{

    @Override
    public final void run()
    {
      // Closes dialog 3 and reports the failure with a long toast.
      outer.removeDialog(3);
      Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
    final Audio203134 outer;
    
    Audio203134ErrorRunnable(final Audio203134 outer)
    {
      super();
      this.outer = outer;
    }    
    
} //end class Audio203134ErrorRunnable
