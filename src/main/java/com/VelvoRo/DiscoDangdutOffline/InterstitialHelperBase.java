/*
 * Runs a caller's action around an interstitial ad at a point chosen by the subclass's
 * getRunTiming, and holds static audio-playback state. show stores the action, then runs it before
 * displaying, after displaying, or at once when displayAd reports no ad is showing. Subclasses
 * later call onAdClosed or onAdFailed, which run the action for the on-closed timings. Each run
 * clears the stored action, so a stored action runs at most once, and AdHelper.notifyAdFinished is
 * called on each of these paths. A static receiver, registered once on an application context,
 * records the current item from a Paused broadcast while awaitingCurrentItem is set.
 */
package com.VelvoRo.DiscoDangdutOffline;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

    boolean adsEnabled = true;

    /**
     * The action passed to the latest show; set back to null as soon as it has run.
     */
    private Runnable pendingAction;

    private static AudioServiceReceiver stateReceiver = null;
    // receiver for AudioService state changes; stores the current item once playback is paused
    public static class AudioServiceReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.VelvoRo.DiscoDangdutOffline.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                final String stateValue = intent.getStringExtra("com.VelvoRo.DiscoDangdutOffline.extra.STATE");
                final AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateValue);
                switch (newState) {
                    case Paused:
                        // Only the first Paused broadcast after awaitingCurrentItem is set stores
                        // the item; clearing the flag keeps later pauses from overwriting it.
                        if (awaitingCurrentItem) {
                            currentItem = (AudioItem) intent.getParcelableExtra("com.VelvoRo.DiscoDangdutOffline.extra.CURRENT_ITEM");
                            awaitingCurrentItem = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
    /**
     * Registers at most one receiver for the whole process; a repeat call while one is held does
     * nothing.
     */
    static void registerStateReceiver(Context applicationContext) {
        if (stateReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.VelvoRo.DiscoDangdutOffline.broadcast.STATE_CHANGED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            stateReceiver = new AudioServiceReceiver();

            applicationContext.registerReceiver(stateReceiver, intentFilter);
        }
    }
    static void unregisterStateReceiver(Context context) {
        if (stateReceiver != null) {
            try {
                context.unregisterReceiver(stateReceiver);
            }
            catch (IllegalArgumentException e) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
                e.printStackTrace();
            }

            // Cleared even when unregistering threw, so a later registerStateReceiver call can
            // register a fresh receiver.
            stateReceiver = null;
        }
    }

    static boolean isAudioActive = false;
    static Context appContext = null;
    static AudioItem currentItem = null;
    static boolean awaitingCurrentItem = false;

    protected abstract boolean isReady(Activity activity);
    protected abstract AdRunTiming getRunTiming();

    private void runPendingAction() {
        if (this.pendingAction != null) {
            this.pendingAction.run();
            this.pendingAction = null;
        }
    }

    /// shows ad and runs the action (as needed)
    public final boolean show(Activity activity, Runnable action) {
        // Replaces any action still pending from an earlier show.
        this.pendingAction = action;

        if (this.getRunTiming() == AdRunTiming.RUN_BEFORE_SHOWING) {
            this.runPendingAction();
            AdHelper.notifyAdFinished();
        }

        boolean adIsShowing = this.displayAd(activity);

        // Example: with RUN_ON_CLOSED, if displayAd returns false the action runs here instead of
        // waiting for onAdClosed; with RUN_BEFORE_SHOWING it already ran and was cleared, so only
        // notifyAdFinished repeats.
        if (!adIsShowing || this.getRunTiming() == AdRunTiming.RUN_AFTER_SHOWING) {
            this.runPendingAction();
            AdHelper.notifyAdFinished();
        }

        return adIsShowing;
    }

    protected abstract boolean isLoaded();

    protected abstract boolean displayAd(Activity activity);

    protected void onPrepare(Activity activity) {
        // no-op
    }

    protected final void onAdClosed() {
        if(this.getRunTiming() == AdRunTiming.RUN_ON_CLOSED || this.getRunTiming() == AdRunTiming.RUN_ON_CLOSED_OR_FAILED) {
            this.runPendingAction();
        }

        AdHelper.notifyAdFinished();
    }

    protected final void onAdFailed() {
        // Only RUN_ON_CLOSED_OR_FAILED runs the action on failure; with RUN_ON_CLOSED it stays
        // pending until a later show replaces it.
        if (this.getRunTiming() == AdRunTiming.RUN_ON_CLOSED_OR_FAILED) {
            this.runPendingAction();
        }

        AdHelper.notifyAdFinished();
    }
}
