/*
 * Drives the Audio221130 screen and its AudioService through Robolectric: rows are tapped, buttons
 * clicked and menu items picked. After each step AppHost settles pending work and advances time.
 * assertShows checks the service's state together with the title and the swap between the play and
 * pause buttons. rows() lays out the RecyclerView, so a child index can stand for a playlist
 * position. The last test checks TimeFormatter's minute and hour output.
 */
package com.renmevia.almuslim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.ServiceConnection;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Field initializers run in order: AppHost first, then the visible screen, then the
     * AudioService that host.service gives back.
     */
    private final AppHost host = new AppHost();
    private final Activity screen = Robolectric.buildActivity(Audio221130.class).setup().visible().get();
    private final AudioService player = host.service(AudioService.class);

    /**
     * A tapped row plays; pause and play act on it, and the Paused broadcast carries the track;
     * the options menu shares what plays and stops it.
     */
    @Test
    public void tappedRowPlaysAndPausesAndResumes() {
        // Positions count from 0, so row 1 is Tone B.
        tapRow(1);
        assertShows("Tone B", AudioService.PlaybackState.Playing);

        click(R.id.pause);
        assertShows("Tone B", AudioService.PlaybackState.Paused);
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        // The last broadcast sent after the pause is taken as the Paused state change.
        Intent paused = sent.get(sent.size() - 1);
        assertEquals("Paused", paused.getStringExtra(AudioService.EXTRA_STATE));
        assertEquals("Tone B", paused.<AudioItem>getParcelableExtra(AudioService.EXTRA_CURRENT_ITEM).title);

        click(R.id.play);
        assertShows("Tone B", AudioService.PlaybackState.Playing);

        // The menu items are passed straight to onOptionsItemSelected; share starts an activity
        // whose EXTRA_TEXT names the current track.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Tone B", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        // Pending work is settled before the check, so the title is cleared and the state is
        // Stopped.
        host.settle();
        assertShows("", AudioService.PlaybackState.Stopped);
    }

    @Test
    public void nextAndPreviousMoveThroughThePlaylist() {
        tapRow(1);
        click(R.id.next);
        assertShows("Tone C", AudioService.PlaybackState.Playing);
        click(R.id.prev);
        // From Tone C, two presses of prev pass Tone B and stop on Tone A.
        click(R.id.prev);
        assertShows("Tone A", AudioService.PlaybackState.Playing);
    }

    /**
     * A finished track hands on as the repeat indicator's mode says: OFF to the next track and
     * after the last to nothing, ONE_TRACK to itself, ALL_TRACKS from the last to the first.
     */
    @Test
    public void finishedTrackFollowsTheRepeatMode() {
        // Row 2 is Tone C; just over one track's length later, it has handed on to Tone D.
        tapRow(2);
        host.advance(AppHost.TRACK_MS + 100);
        assertShows("Tone D", AudioService.PlaybackState.Playing);
        host.advance(AppHost.TRACK_MS + 100);
        // Tone D is the last track, so with repeat off it finishes into Stopped.
        assertEquals(AudioService.PlaybackState.Stopped, player.getState());

        click(R.id.indicator_repeat);
        // The first click on the indicator stores ONE_TRACK under REPEAT_MODE in that preferences
        // file.
        assertEquals("ONE_TRACK", host.app.getSharedPreferences("com.renmevia.almuslim.AudioActivity", 0).getString("REPEAT_MODE", null));
        tapRow(3);
        host.advance(AppHost.TRACK_MS + 100);
        // Tone D ends and plays again, staying current.
        assertShows("Tone D", AudioService.PlaybackState.Playing);

        click(R.id.indicator_repeat);
        // A second click gives ALL_TRACKS, so the last track hands on to the first, Tone A.
        host.advance(AppHost.TRACK_MS);
        assertShows("Tone A", AudioService.PlaybackState.Playing);
    }

    /**
     * With nothing playing, Next moves the current track's play icon down the rows; a tapped row takes it.
     */
    @Test
    public void currentTrackRowShowsThePlayIcon() {
        // With nothing played yet, no row shows the play icon.
        assertEquals("", markedRows());
        // Next with nothing playing marks row 0, and a second Next marks row 1.
        click(R.id.next);
        assertEquals("0", markedRows());
        click(R.id.next);
        assertEquals("1", markedRows());
        tapRow(3);
        assertEquals("3", markedRows());
    }

    /**
     * A screen stopped before the player connects lets go of its bind, and binds again when it
     * starts once more.
     */
    @Test
    public void screenStoppedBeforeThePlayerConnectsBindsAgainOnItsNextStart() {
        // Only create and start are called, with no settle, so the service has not connected yet
        // when the screen stops.
        ActivityController<Audio221130> other = Robolectric.buildActivity(Audio221130.class).create().start();
        List<ServiceConnection> bound = shadowOf(host.app).getBoundServiceConnections();
        // The newest bound connection belongs to the screen just started.
        ServiceConnection connection = bound.get(bound.size() - 1);
        other.stop();
        assertTrue(shadowOf(host.app).getUnboundServiceConnections().contains(connection));
        other.restart();
        host.settle();
        // After restart and settle, the same connection object is bound again.
        assertTrue(shadowOf(host.app).getBoundServiceConnections().contains(connection));
    }

    @Test
    public void timesReadAsMinutesOrHours() {
        assertEquals("0:00", TimeFormatter.format(0));
        // 65,999 ms is 65 whole seconds, giving 1:05; 3,725,000 ms is 3,725 s, which is 1 h, 2 min
        // and 5 s.
        assertEquals("1:05", TimeFormatter.format(65_999));
        assertEquals("10:00", TimeFormatter.format(600_000));
        assertEquals("1:02:05", TimeFormatter.format(3_725_000));
        // A negative time reads as 0:00.
        assertEquals("0:00", TimeFormatter.format(-1));
    }

    private RecyclerView rows() {
        host.settle();
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // measure(0, 0) passes UNSPECIFIED specs, and the fixed 480x2000 layout gives the rows
        // their places, so child i is taken as position i by tapRow and markedRows.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 2000);
        return recycler;
    }

    private void tapRow(int position) {
        rows().getChildAt(position).performClick();
        host.settle();
    }

    private String markedRows() {
        RecyclerView recycler = rows();
        StringBuilder marked = new StringBuilder();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            // The indexes of rows whose row_play_state view is visible are joined without
            // separators, so "13" would mean rows 1 and 3.
            if (recycler.getChildAt(i).findViewById(R.id.row_play_state).getVisibility() == View.VISIBLE) marked.append(i);
        }
        return marked.toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private void assertShows(String title, AudioService.PlaybackState state) {
        assertEquals(state, player.getState());
        assertEquals(title, ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        // Only Playing shows the pause button; every other state shows the play button instead.
        boolean playing = state == AudioService.PlaybackState.Playing;
        assertEquals(playing ? View.VISIBLE : View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(playing ? View.GONE : View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }
}
