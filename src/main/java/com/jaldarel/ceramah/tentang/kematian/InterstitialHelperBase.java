package com.jaldarel.ceramah.tentang.kematian;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Shared interstitial ad helper logic.
 */
public abstract class InterstitialHelperBase {

    // Package private widely used static data
    static AudioItem currentItem;
    static boolean awaitingItem;

    static boolean adShown;

    static Context appContext;

    boolean adEnabled = true;

    private Runnable pendingAction;

    // Listen to audio state broadcasts so we can determine the current item
    private static AudioServiceReceiver stateReceiver;
    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the state-changed action is handled; other intents reaching this receiver are
            // ignored.
            if (intent != null && AudioService.STATE_CHANGED.equals(intent.getAction())) {
                String stateName = intent.getStringExtra(AudioService.EXTRA_STATE);
                // valueOf throws if the extra is missing or names no PlaybackState constant, so
                // senders must put a valid state name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Paused:
                        // If an item is being loaded, remember it
                        if (awaitingItem) {
                            // The item is taken only from the first Paused broadcast after
                            // awaitingItem is set, then the flag is cleared so later pauses leave
                            // it unchanged.
                            currentItem = intent.getParcelableExtra(AudioService.EXTRA_CURRENT_ITEM);
                            awaitingItem = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    static void registerStateReceiver(Context context) {
        // The static receiver makes registration idempotent: repeat calls register once until
        // unregister clears it.
        if (stateReceiver == null) {
            IntentFilter filter = new IntentFilter(AudioService.STATE_CHANGED);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, filter);
        }
    }

    static void unregisterStateReceiver(Context context) {
        if (stateReceiver != null) {
            try {
                // Unregistering throws IllegalArgumentException if the receiver is not registered
                // with this context; the error is printed and the field is still cleared.
                context.unregisterReceiver(stateReceiver);
            }
            catch (IllegalArgumentException ex) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(ex.getMessage());
                ex.printStackTrace();
            }
            stateReceiver = null;
        }
    }

    protected abstract boolean isEligible(Activity activity);

    // Get the state of the current ad
    protected abstract int getAdState();

    protected abstract boolean isAdReady();

    // Called to run the last pending action
    private void runPendingAction() {
        if (pendingAction != null) {
            // The action is cleared only after it runs, so a pending action runs at most once per
            // showAd call.
            pendingAction.run();
            pendingAction = null;
        }
    }

    protected abstract boolean canShowAd(Activity activity);

    // Called to display the interstitial if one is ready
    // Returns whether or not it is showing
    // If action is passed in, it will run depending on the ad state
    public final boolean showAd(Activity callingActivity, Runnable actionAfterDismiss) {

        // A new call replaces any action still pending from an earlier call.
        pendingAction = actionAfterDismiss;

        // While an ad is still loading, the action runs at once instead of waiting for a dismiss.
        if (getAdState() == AdState.LOADING) {
            runPendingAction();
            AdLoader.loadAd();
        }

        boolean willShowAd = canShowAd(callingActivity);

        // If the ad is not showing, or the state asks for it, run the action and reload
        if (willShowAd && getAdState() == AdState.SHOWN ||
            !willShowAd) {
            runPendingAction();
            AdLoader.loadAd();
        }

        return willShowAd;
    }

    protected final void onHostResume() {
        // Returning to the host after the ad was ready or dismissed releases the waiting action.
        if (getAdState() == AdState.READY ||
            getAdState() == AdState.DISMISSED) {
            runPendingAction();
        }

        AdLoader.loadAd();
    }

    protected final void onHostDestroy() {
        if (getAdState() == AdState.DISMISSED) {
            runPendingAction();
        }

        AdLoader.loadAd();
    }

    protected void onHostPause(Activity activity) {
    }

}
