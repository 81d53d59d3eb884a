/*
 * Tests the Track info dialog that opens from a row's long-press menu. Its static helpers are
 * shared with SecondScreenTest: asset gives the key Robolectric's fake MediaMetadataRetriever uses
 * for an asset, so tags or exceptions can be registered for it, and trackInfo flattens the
 * dialog's six fields into one "|"-separated string. The tests cover asset tags, a screen
 * recreated mid-lookup, a live stream's status page fetched from a local HTTP server, and the
 * status-page parser itself.
 */
package com.renmevia.almuslim;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The data source that AssetTrackInfoTask reads an asset as: Robolectric keys a descriptor
     * by the descriptor object and offset, here by offset alone, as each lookup opens it anew.
     */
    static DataSource asset(AppHost host, String name) throws Exception {
        // The transform replaces the descriptor with a string made only from the offset. Two
        // openFd calls on the same asset give different descriptor objects but the same start
        // offset, so tags registered here match the lookup the activity makes later.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor fd = host.app.getAssets().openFd(name);
        return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
    }

    /**
     * Long-presses a row, picks Track info and returns the info dialog's fields, "-" for hidden.
     */
    static String trackInfo(AppHost host, Activity activity, int row) {
        askTrackInfo(activity, row);
        host.settle();
        return shownTrackInfo(activity);
    }

    /**
     * Opens the long-press menu on a row and picks its first entry without waiting, so a caller
     * can act on the screen before the lookup finishes.
     */
    static void askTrackInfo(Activity activity, int row) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Measuring and laying out the list makes it create its row views, so getChildAt(row)
        // returns a view instead of null.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 2000);
        recycler.getChildAt(row).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
    }

    /**
     * Reads the latest dialog's fields in a fixed order. A hidden view gives "-", and every field,
     * the last one included, is followed by "|".
     */
    static String shownTrackInfo(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder text = new StringBuilder();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView view = dialog.findViewById(id);
            text.append(view.isShown() ? view.getText() : "-").append('|');
        }
        // Robolectric prepares a managed dialog only when it creates one.
        activity.removeDialog(2);
        return text.toString();
    }

    /**
     * An asset track shows its file's tags in place of the item's own text, or the item's own
     * title and description when its tags cannot be read or it has none.
     */
    @Test
    public void assetTrackShowsItsTagsOrItsOwnTextWhenItHasNone() throws Exception {
        AppHost host = new AppHost();
        DataSource tagged = asset(host, "tone_b.wav");
        addMetadata(tagged, METADATA_KEY_TITLE, "Middle");
        addMetadata(tagged, METADATA_KEY_ARTIST, "Band");
        addMetadata(tagged, METADATA_KEY_YEAR, "2020");
        ShadowMediaMetadataRetriever.addException(asset(host, "tone_a.wav"), new IllegalArgumentException());
        Activity activity = Robolectric.buildActivity(Audio221130.class).setup().visible().get();
        host.settle();

        // Row 1 has tags, so the title comes from its tags and the item's description is hidden.
        // Row 0's lookup throws, so it falls back to the item's own title and description. Row 2
        // has nothing registered and also shows its own text.
        assertEquals("Middle|Band|-|2020|-|-|", trackInfo(host, activity, 1));
        assertEquals("Tone A|-|-|-|-|A short low tone|", trackInfo(host, activity, 0));
        assertEquals("Tone C|-|-|-|-|A playlist of two more tones|", trackInfo(host, activity, 2));
    }

    /**
     * A screen recreated while its wait dialog is open, before its playlist is loaded again,
     * asks for the track's tags once more and shows them.
     */
    @Test
    public void lookupRunsAgainWhenTheScreenIsRecreatedWhileItWaits() throws Exception {
        AppHost host = new AppHost();
        addMetadata(asset(host, "tone_b.wav"), METADATA_KEY_TITLE, "Middle");
        ActivityController<Audio221130> controller = Robolectric.buildActivity(Audio221130.class).setup().visible();
        host.settle();
        // The lookup is requested and the activity is recreated before host.settle(), so the first
        // lookup never gets to show its result.
        askTrackInfo(controller.get(), 1);
        controller.recreate();
        // Android shows the wait dialog again as it restores the screen; Robolectric leaves that out.
        controller.get().showDialog(3);
        host.settle();
        // Only the title tag was registered, so every other field is hidden.
        assertEquals("Middle|-|-|-|-|-|", shownTrackInfo(controller.get()));
    }

    /**
     * A live stream shows the status its server's status page gives; a page that is no status
     * page leaves the stream's own title and description, and is not asked for again.
     */
    @Test
    public void liveStreamShowsItsStatusPageOrItsOwnTextWhenTheLookupFails() throws Exception {
        AppHost host = new AppHost();
        String[] page = {"<html><body>2,1,5,100,1,128,Song, live</body></html>"};
        int[] asked = {0};
        // Port 0 lets the system pick a free port, which is read back when the stream's URI is
        // built. Only /7.html answers 200, and every request, whatever its path, increments
        // asked[0].
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            asked[0]++;
            byte[] body = page[0].getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/7.html") ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            Activity activity = Robolectric.buildActivity(Audio221130.class).setup().visible().get();
            host.settle();
            RecyclerView recycler = activity.findViewById(R.id.recycler);
            // The first row is turned into a live stream that points at the local server, so its
            // lookup asks that server's status page.
            AudioItem stream = (AudioItem) ((AudioListAdapter) recycler.getAdapter()).getItem(0);
            stream.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
            stream.trackType = AudioItem.TrackType.LIVE_STREAM;

            // Parsing "2,1,5,100,1,128,Song, live" gives current 2, status 1, peak 5, max 100,
            // unique 1 and bitrate 128. The song title keeps its comma and is appended to the
            // item's title after a blank line.
            assertEquals("Tone A\n\nSong, live|-|-|-|Stream is online\nListeners: 2 (1 unique)\nPeak listeners: 5\n"
                    + "Maximum listeners: 100\nBitrate: 128 kbps|A short low tone|", trackInfo(host, activity, 0));
            page[0] = "<html><body>Welcome</body></html>";
            // The page no longer holds a status line, so the lookup fails and the stream's own
            // text is shown.
            assertEquals("Tone A|-|-|-|-|A short low tone|", trackInfo(host, activity, 0));
            assertEquals("Tone A|-|-|-|-|A short low tone|", trackInfo(host, activity, 0));
            // Two requests: the first lookup and the failed one. The third trackInfo call shows
            // the same text without asking the server again.
            assertEquals(2, asked[0]);
        } finally {
            // Stopped in finally so the server's thread and port are released even when an
            // assertion fails.
            server.stop(0);
        }
    }

    /**
     * The body is found whatever the case of its tags. Fields come in the order current listeners,
     * stream status, peak, max, unique, bitrate and song title, and the song title keeps any
     * further commas. A page with no body gives null, while too few fields or a non-numeric field
     * throws IllegalArgumentException.
     */
    @Test
    public void statusPageGivesItsSevenFields() {
        ResolvedTrack track = ResolvedTrack.parse("<HTML><meta x></head><BODY>3,0,9,50,2,64,A, B</body></html>");
        assertEquals("3 0 9 50 2 64 A, B", track.currentListeners + " " + track.streamStatus + " " + track.peakListeners + " "
                + track.maxListeners + " " + track.uniqueListeners + " " + track.bitrate + " " + track.getSongTitle());
        assertNull(ResolvedTrack.parse("<html>stream</html>"));
        assertThrows(IllegalArgumentException.class, () -> ResolvedTrack.parse("<body>1,1,5</body>"));
        assertThrows(IllegalArgumentException.class, () -> ResolvedTrack.parse("<body>1,on,5,9,1,64,A</body>"));
    }
}
