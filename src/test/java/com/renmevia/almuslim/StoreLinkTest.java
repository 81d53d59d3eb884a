package com.renmevia.almuslim;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreLinkTest {

    /**
     * The shipped sublink opens the store app's market:// page while a store app takes it.
     */
    @Test
    public void runIntentOpensTheStoreAppsLink() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName store = new ComponentName("store.app", "store.app.Details");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("market");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The activity has to be present before a filter can be attached to it; otherwise the
        // shadow reports the component as not found.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, filter);

        new Market152691().runIntent(app);

        // getNextStartedActivity returns the intent passed to startActivity. Only its data string
        // is compared, not the component it resolved to.
        assertEquals("market://details?id=com.renmevia.almuslim", shadowOf(app).getNextStartedActivity().getDataString());
    }

    /**
     * With no app for market:// links, the store's web page opens instead.
     */
    @Test
    public void runIntentFallsBackToTheWebLink() {
        Application app = RuntimeEnvironment.getApplication();

        new Market152691().runIntent(app);

        assertEquals("http://play.google.com/store/apps/details?id=com.renmevia.almuslim", shadowOf(app).getNextStartedActivity().getDataString());
    }

    /**
     * The package id is read from the sublink's query; a sublink without one gives "".
     */
    @Test
    public void amazonIdIsTheSublinksIdParameter() {
        // The id is found even when it is not the first query parameter. A sublink with no id
        // parameter gives the empty string, not null.
        assertEquals("com.example.app", AppStoreHelper.getAmazonId("details?hl=en&id=com.example.app"));
        assertEquals("", AppStoreHelper.getAmazonId("developer?name=Example"));
    }
}
