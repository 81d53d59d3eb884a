/*
 * Runs a deferred "pending" action around an interstitial ad, and tracks playback state from the
 * audio service. show stores the action, then asks the subclass for its InterstitialState through
 * getState() to decide when it runs. It can run before the ad, right after a failed or completed
 * show, or later from onAdClosed/onAdFailed. Each of these paths then calls AdController.update().
 * The static receiver, registered once through registerReceiver, fills the shared currentItem from
 * a STATE_CHANGED broadcast.
 */
package com.renmevia.almuslim;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase
{

    boolean canShow = true;


    /**
     * Only a Paused broadcast that arrives while awaitingItem is set stores the broadcast's
     * current item. Clearing the flag then makes later pauses leave currentItem alone.
     */
    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if(intent != null && "com.renmevia.almuslim.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String state = intent.getStringExtra("com.renmevia.almuslim.extra.STATE");
                switch(AudioService.PlaybackState.valueOf(state))
                {
                    case Paused:
                        if(awaitingItem) {
                            currentItem = intent.getParcelableExtra("com.renmevia.almuslim.extra.CURRENT_ITEM");
                            awaitingItem = false;
                        }
                        break;
                }
            }
        }
    }

    private static AudioServiceReceiver audioReceiver;
    static boolean isAudioActive;
    static AudioItem currentItem;
    static boolean awaitingItem;
    static Context appContext;

    /**
     * The null check keeps the receiver to a single registration, so calling this again before
     * unregisterReceiver adds no second receiver.
     */
    static void registerReceiver(Context context)
    {
        if(audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.renmevia.almuslim.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            context.registerReceiver(audioReceiver, filter);
        }
    }

    /**
     * An IllegalArgumentException from a receiver that is no longer registered is only printed.
     * The field is cleared either way, so a later registerReceiver creates a new receiver.
     */
    static void unregisterReceiver(Context context)
    {
        if(audioReceiver != null)
        {
            try{
                context.unregisterReceiver(audioReceiver);
            }catch(IllegalArgumentException e) {
                e.printStackTrace();
            }
            audioReceiver = null;
        }
    }

    private Runnable pendingAction;

    protected abstract boolean tryShow(Activity activity);
    protected abstract int getState();
    protected abstract boolean isReady();
    protected abstract boolean isReadyFor(Activity activity);

    /**
     * The action can run at most once per call, because runPendingAction clears it. With
     * BEFORE_SHOW it runs before tryShow. With AFTER_SHOW, or when tryShow returns false, it runs
     * right after. Otherwise it waits for onAdClosed or onAdFailed. The return value is whatever
     * tryShow returned.
     */
    public final boolean show(Activity activity, Runnable pendingAction)
    {
        this.pendingAction = pendingAction;
        if(getState() == InterstitialState.BEFORE_SHOW)
        {
            runPendingAction();
            AdController.update();
        }
        boolean result = tryShow(activity);
        if(!result || getState() == InterstitialState.AFTER_SHOW)
        {   runPendingAction();
            AdController.update();

        }

        return result;
    }

    protected void onPrepare(Activity activity)
    {
    }

    /**
     * With ON_CLOSED or ON_CLOSED_OR_FAILED, closing the ad runs the stored action. With other
     * states only the controller is updated.
     */
    protected final void onAdClosed()
    {
        if( getState() == InterstitialState.ON_CLOSED ||
            getState() == InterstitialState.ON_CLOSED_OR_FAILED)
        {
            runPendingAction();
        }
        AdController.update();
    }

    /**
     * Only ON_CLOSED_OR_FAILED runs the action on failure. With ON_CLOSED a failed ad leaves the
     * action stored until the next show replaces it.
     */
    protected final void onAdFailed()
    {
        if(getState() == InterstitialState.ON_CLOSED_OR_FAILED)
        {
            runPendingAction();
        }
        AdController.update();
    }

    private void runPendingAction() {
        if(pendingAction != null)
        {
            pendingAction.run();
            pendingAction = null;
        }
    }
}
