/*
 * Checks the app's hooks into its libraries under Robolectric: the Glide module's decode format,
 * the preferences fragment, the interstitial helper's show timing, and the static Paused-broadcast
 * receiver. show() builds a StubInterstitialHelper in a given state and readiness and calls show
 * with an action. It then replays fail or close ends in order and returns a log that starts with
 * the action's entries and ends with show's boolean result. The receiver test works through
 * InterstitialHelperBase's static fields, which it sets and reads directly.
 */
package com.renmevia.almuslim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LibraryHooksTest {
    /**
     * Each test instance gets its own plain Activity, which Glide and the stub helper use as their
     * context.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Glide finds the app's module in the manifest and decodes to ARGB_8888 (its default is RGB_565).
     */
    @Test
    public void glideStartsWithTheAppsModule() throws Exception {
        // decodeFormat is a private Glide field, so it is read by reflection from the instance
        // that Glide.get builds for this context.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(Glide.get(activity)));
    }

    /**
     * The preferences fragment opens under the app's theme and shows no preferences.
     */
    @Test
    public void preferencesFragmentOpensEmpty() {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AndromoPreferencesFragment fragment = new AndromoPreferencesFragment();
        // commitNow adds the fragment at once, so its screen and list view can be checked in the
        // next lines.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        assertNull(fragment.getPreferenceScreen());
        assertEquals(0, fragment.getListView().getChildCount());
    }

    /**
     * BEFORE_SHOW runs the action ahead of the ad, and once when there is none; AFTER_SHOW after it.
     */
    @Test
    public void showRunsTheActionBeforeOrAfterTheAd() {
        // "ran0 true": the action ran inside show while the shown count was still 0, and then show
        // returned true; with no ad it still runs once, and show returns false.
        assertEquals("ran0 true", show(InterstitialState.BEFORE_SHOW, true));
        assertEquals("ran0 false", show(InterstitialState.BEFORE_SHOW, false));
        // AFTER_SHOW logs "ran1", so the action ran inside show after the ad had been counted as
        // shown.
        assertEquals("ran1 true", show(InterstitialState.AFTER_SHOW, true));
    }

    /**
     * The closed states leave the action to the ad's end, ON_CLOSED to its closing alone; with no
     * ad it runs at once.
     */
    @Test
    public void showLeavesTheActionToTheAdsEnd() {
        // Under ON_CLOSED a failure alone leaves only "true", because the action has not run.
        assertEquals("true", show(InterstitialState.ON_CLOSED, true, "fail"));
        // The later close runs the action with the count at 1.
        assertEquals("true ran1", show(InterstitialState.ON_CLOSED, true, "fail", "close"));
        // ON_CLOSED_OR_FAILED takes the failure itself as the end.
        assertEquals("true ran1", show(InterstitialState.ON_CLOSED_OR_FAILED, true, "fail"));
        assertEquals("ran0 false", show(InterstitialState.ON_CLOSED, false));
    }

    /**
     * While an item is awaited, the first Paused broadcast's item is kept and later ones ignored.
     */
    @Test
    public void receiverKeepsTheFirstPausedItem() {
        Application app = RuntimeEnvironment.getApplication();
        // The flag is set before registering, since the receiver keeps an item only while
        // awaitingItem is true.
        InterstitialHelperBase.awaitingItem = true;
        InterstitialHelperBase.registerReceiver(app);
        AudioItem first = new AudioItem("tone_a.wav", "Tone A", "", AudioItem.TrackType.ASSET);

        app.sendBroadcast(paused(first));
        app.sendBroadcast(paused(new AudioItem("tone_b.wav", "Tone B", "", AudioItem.TrackType.ASSET)));
        // Idling the main looper delivers both queued broadcasts in the order they were sent.
        shadowOf(Looper.getMainLooper()).idle();
        InterstitialHelperBase.unregisterReceiver(app);

        // Tone A is still current after Tone B's broadcast, and the flag was cleared by the first.
        assertEquals(first, InterstitialHelperBase.currentItem);
        assertFalse(InterstitialHelperBase.awaitingItem);
    }

    /**
     * ready sets whether an ad is available, state is one of the InterstitialState constants, and
     * ends holds "fail" or any other word, which is taken as close.
     */
    private String show(int state, boolean ready, String... ends) {
        StubInterstitialHelper ad = new StubInterstitialHelper();
        ad.setState(state);
        ad.setReady(ready);
        List<String> log = new ArrayList<>();
        // The action logs the shown count at the moment it runs, so the entry shows whether it ran
        // before or after the ad counted.
        log.add(String.valueOf(ad.show(activity, () -> log.add("ran" + ad.getShownCount()))));
        for (String end : ends) {
            if (end.equals("fail")) ad.fail(); else ad.close();
        }
        return String.join(" ", log);
    }

    private static Intent paused(AudioItem item) {
        // The broadcast carries the action, the "Paused" state and the item under the extra names
        // the receiver reads.
        return new Intent("com.renmevia.almuslim.broadcast.STATE_CHANGED")
                .putExtra("com.renmevia.almuslim.extra.STATE", "Paused")
                .putExtra("com.renmevia.almuslim.extra.CURRENT_ITEM", item);
    }
}
