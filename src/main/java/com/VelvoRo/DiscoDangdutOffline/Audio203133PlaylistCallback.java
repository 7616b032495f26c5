/*
 * Passes the outcome of a playlist task for one AudioItem back to the owner: a result is shown as
 * track info, and some errors keep the response body.
 */
package com.VelvoRo.DiscoDangdutOffline;

final class Audio203133PlaylistCallback implements AudioTaskHost.PlaylistCallback {
    final Audio203133 owner;
    final AudioItem item;

    Audio203133PlaylistCallback(final Audio203133 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onResult(ShoutcastInfo result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public void onError(String body, int error) {
        // Only codes -3 and -1 store the body in lastBadHtml, and other codes are ignored.
        switch (error) {
            case -3:
                // no break intentional
            case -1:
                owner.lastBadHtml = body;
                break;
            default:
        }
    }
}
