/*
 * Removes the owner's dialog 3, then shows a long toast built from the string resource
 * unable_to_get_track_info.
 */
package com.VelvoRo.DiscoDangdutOffline;

import android.widget.Toast;

final class Audio203133ErrorRunnable implements Runnable {
    final Audio203133 owner;

    Audio203133ErrorRunnable(final Audio203133 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
