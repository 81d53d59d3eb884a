/*
 * Checks the context-menu path that sets a track as a system sound on the Audio221130 screen.
 * Before each test, openScreen grants WRITE_SETTINGS and storage permissions, marks external
 * storage as mounted, and shows the screen. pick sends onContextItemSelected an item whose group
 * is the kind of sound and whose id is the row position, and item reads that row's AudioItem from
 * the adapter to change it. The outcome is checked in RingtoneManager, the MediaStore, the last
 * broadcast or the latest toast.
 */
package com.renmevia.almuslim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private AppHost host;
    private Audio221130 activity;

    @Before
    public void openScreen() {
        host = new AppHost();
        // Permissions and mounted storage are set before the screen opens, so nothing is turned
        // down for lack of them.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(Audio221130.class).setup().visible().get();
        host.settle();
    }

    private void pick(int group, int position) {
        // The item id carries the row position and the group carries the menu group, the two
        // values the handler reads.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    private AudioItem item(int position) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // The adapter hands back the live AudioItem, so tests can change its uri or type before
        // they pick.
        return (AudioItem) ((AudioListAdapter) recycler.getAdapter()).getItem(position);
    }

    @Test
    public void alarmSoundPointsAtTheNewMediaStoreEntry() throws Exception {
        // Group 3 on row 0 sets Tone A as the alarm sound.
        pick(3, 0);
        host.settle();

        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM);
        // The alarm URI is queried for the file path and the IS_ALARM flag, in that column order.
        try (Cursor entry = host.app.getContentResolver().query(alarm, new String[]{MediaStore.MediaColumns.DATA, MediaStore.Audio.AudioColumns.IS_ALARM}, null, null, null)) {
            assertTrue(entry.moveToFirst());
            assertEquals(1, entry.getInt(1));
            // The copied file's length is compared with available() on the tone_a.wav asset
            // stream.
            assertEquals(host.app.getAssets().open("tone_a.wav").available(), new File(entry.getString(0)).length());
        }
    }

    @Test
    public void unreadableTrackAnswersErrorAndLeavesNoEntry() {
        // The row's URI is changed to an asset that does not exist, so the track cannot be read.
        item(0).uri = "missing.wav";
        pick(3, 0);
        host.settle();

        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        assertEquals(SetRingtoneService.BROADCAST_ERROR, sent.get(sent.size() - 1).getAction());
        // The error leaves no row in the external audio table and no alarm sound set.
        assertEquals(0, host.app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null).getCount());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void liveStreamShowsItsToastAndStartsNoService() {
        item(1).trackType = AudioItem.TrackType.LIVE_STREAM;
        // Group 2, the notification-sound group in the toast text, is turned down for a live
        // stream before any service starts.
        pick(2, 1);

        assertEquals("Unable to set a live stream as the notification sound", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).getNextStartedService());
    }
}
