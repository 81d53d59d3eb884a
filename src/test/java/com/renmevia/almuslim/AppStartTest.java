/*
 * Starts the app as a user would and checks what the first screen shows, with AppHost standing in
 * for the system's services.
 */
package com.renmevia.almuslim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * The icon's activity opens with its title and lists its tracks, those of the playlist file
     * in the place of the file.
     */
    @Test
    public void launcherActivityListsItsTracks() throws Exception {
        AppHost host = new AppHost();
        // Setting the package limits the query to this app's launcher activities.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        List<String> launchers = new ArrayList<>();
        for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(launch, 0)) {
            launchers.add(info.activityInfo.name);
        }
        assertTrue(launchers.contains(Audio221130.class.getName()));

        AppCompatActivity activity = Robolectric.buildActivity(Audio221130.class).setup().visible().get();
        // Runs the services the activity started and their posted work, so the list is filled
        // before it is read.
        host.settle();

        assertEquals("Audio", activity.getSupportActionBar().getTitle());
        assertEquals(List.of("Tone A", "Tone B", "Tone C", "Tone D"), rowTitles(activity));
    }

    static List<String> rowTitles(Activity activity) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Measure specs of 0 mean UNSPECIFIED; the fixed 480 by 2000 layout then makes the
        // RecyclerView attach its rows as children.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 2000);
        List<String> titles = new ArrayList<>();
        // Only rows laid out within the 2000 pixels are read, so a longer list would be cut short.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }
}
