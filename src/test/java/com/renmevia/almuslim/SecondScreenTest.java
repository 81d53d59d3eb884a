/*
 * Drives the Audio220794 screen under Robolectric through AppHost and checks what it shows. One
 * test starts the screen from the launcher entry that the package manager resolves, checks its two
 * rows and plays one through AudioService. The other registers fake tags for an asset and reads
 * them back with TrackInfoTest's helpers. Each step that starts work is followed by host.settle()
 * before anything is asserted.
 */
package com.renmevia.almuslim;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SecondScreenTest {

    /**
     * The second launcher entry opens Audio220794 with its own tracks, and a tap plays one.
     */
    @Test
    public void opensFromItsLauncherEntryWithItsOwnTracksAndPlaysOne() {
        AppHost host = new AppHost();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        Intent entry = null;
        // Only the launcher activity whose class is Audio220794 is kept. The intent copies the
        // MAIN action and LAUNCHER category and names that component, so the screen starts as it
        // would from its own launcher icon. If no entry matches, entry stays null.
        for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(launch, 0)) {
            if (info.activityInfo.name.equals(Audio220794.class.getName())) {
                entry = new Intent(launch).setClassName(info.activityInfo.packageName, info.activityInfo.name);
            }
        }
        Activity activity = Robolectric.buildActivity(Audio220794.class, entry).setup().visible().get();
        host.settle();
        // AppStartTest.rowTitles gives the rows in list order, and this screen must show exactly
        // these two titles.
        assertEquals(List.of("Tone C", "Tone D"), AppStartTest.rowTitles(activity));

        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(1).performClick();
        // The click went to index 1, the second row, so the now-playing text must name Tone D and
        // not the first track.
        host.settle();
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals("Tone D", player.getNowPlayingText());
    }

    /**
     * Audio220794$17 shows the track's tags beside the item's own title and description.
     */
    @Test
    public void trackInfoShowsTagsThroughItsTagsListener() throws Exception {
        AppHost host = new AppHost();
        // The tags are added to the DataSource that the asset resolves to, so they must be
        // registered before the activity starts. No title tag is added, so the item's own title,
        // Tone C, is expected.
        DataSource tagged = TrackInfoTest.asset(host, "tone_c.wav");
        addMetadata(tagged, METADATA_KEY_ARTIST, "Band");
        addMetadata(tagged, METADATA_KEY_ALBUM, "Tones");
        Activity activity = Robolectric.buildActivity(Audio220794.class).setup().visible().get();
        host.settle();

        // The fields are title, artist, album, year, stream status and description. Year and
        // stream status are hidden ("-"), and the description is the item's own text.
        assertEquals("Tone C|Band|Tones|-|-|A short high tone|", TrackInfoTest.trackInfo(host, activity, 0));
    }
}
