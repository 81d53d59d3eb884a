/*
 * Sends save, load, expand and cancel intents to the playlist manager services, built as the
 * screens build them, and checks the broadcasts each one sends back. run counts the broadcasts
 * already sent, starts the service and settles. answers then turns every broadcast after that
 * count into its short action name plus any STATUS extra. The current playlist goes in and out
 * through the managers' static setCurrentPlaylist and getCurrentPlaylist, and getStatus reports
 * the last outcome for each manager. One test serves m3u and pls files from a local HTTP server.
 */
package com.renmevia.almuslim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The playlist managers' save, load, expand and cancel requests, started with the intents that the
 * screens build.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The action and broadcast names are built on these prefixes, and each manager has its own, so
     * the twin's broadcasts never match MANAGER.
     */
    private static final String MANAGER = "com.renmevia.almuslim.Audio221130.PlaylistManager";
    private static final String TWIN = "com.renmevia.almuslim.Audio220794.PlaylistManager";
    private static final String EXTRA = "com.renmevia.almuslim.PlaylistManager.extra.";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, the maximum age used for loads.
     */
    private static final long DAY = 24 * 60 * 60 * 1000;
    private final AppHost host = new AppHost();

    @Test
    public void saveThenLoadGivesThePlaylistBack() {
        Playlist saved = PlaylistTest.tracks("a.wav", "b.wav").build();
        saved.playlistId = "saved";
        saved.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // The saved playlist has an id, ONE_TRACK and a current index of 1, so the round trip has
        // more than the URIs to keep.
        saved.setCurrentIndex(1);
        Audio221130_PlaylistManager.setCurrentPlaylist(saved);
        assertEquals(List.of("PLAYLIST_SAVED"), run(MANAGER, intent("SAVE")));
        assertEquals(PlaylistStatus.SAVED, Audio221130_PlaylistManager.getStatus(host.app));

        // The static playlist is cleared, so the one checked next can only have come from the
        // file.
        Audio221130_PlaylistManager.setCurrentPlaylist(null);
        // The file was just written, so it is within one day and loads as FRESH.
        assertEquals(List.of("PLAYLIST_LOADED"), run(MANAGER, load(DAY)));
        assertEquals(PlaylistStatus.FRESH, Audio221130_PlaylistManager.getStatus(host.app));
        Playlist loaded = Audio221130_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.contentEquals(saved));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
    }

    /**
     * A missing or day-old file is not loaded; a maximum age of 0, asked while track info shows,
     * takes any file.
     */
    @Test
    public void loadTurnsDownMissingAndStaleFiles() {
        // No file has been saved in this test yet, so the load answers NOT_FOUND.
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), run(MANAGER, load(DAY)));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio221130_PlaylistManager.getStatus(host.app));

        Audio221130_PlaylistManager.setCurrentPlaylist(PlaylistTest.tracks("a.wav").build());
        run(MANAGER, intent("SAVE"));
        // The file's time is set back 25 hours, an hour past DAY, so a one-day load turns it down
        // as STALE.
        host.app.getFileStreamPath("Audio221130_playlist.json").setLastModified(System.currentTimeMillis() - DAY - 3600000);
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), run(MANAGER, load(DAY)));
        assertEquals(PlaylistStatus.STALE, Audio221130_PlaylistManager.getStatus(host.app));
        // A maximum age of 0 takes the same stale file, and the status turns back to FRESH.
        assertEquals(List.of("PLAYLIST_LOADED"), run(MANAGER, load(0)));
        assertEquals(PlaylistStatus.FRESH, Audio221130_PlaylistManager.getStatus(host.app));
    }

    /**
     * The shipped arrays end in more_tones.m3u from the assets; its two entries take its place.
     */
    @Test
    public void expandPutsTheAssetPlaylistEntriesInPlaceAndSaves() {
        // Expansion answers first, then the save that SAVE_AFTER_EXPANDING asks for.
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(MANAGER, expand()));
        assertEquals(PlaylistStatus.SAVED, Audio221130_PlaylistManager.getStatus(host.app));
        Playlist expanded = Audio221130_PlaylistManager.getCurrentPlaylist();
        // The id comes from the empty playlist that expand() handed over.
        assertEquals("Audio221130/playlist_699373_631726_221130", expanded.playlistId);
        // Four tracks remain, after the asset playlist's two entries have taken its place at the
        // end.
        assertEquals("tone_a.wav tone_b.wav tone_c.wav tone_d.wav", uris(expanded));
        assertEquals("Tone C", expanded.getItem(2).title);
        assertTrue(host.app.getFileStreamPath("Audio221130_playlist.json").exists());
    }

    /**
     * Entries of m3u and pls files fetched over http: a relative one lies beside its file, and a
     * stream's query is part of its address.
     */
    @Test
    public void expandReadsPlaylistFilesServedOverHttp() throws Exception {
        // Port 0 lets the system pick a free port, so base is built from the port actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/", exchange -> {
            // Paths ending in .pls get a pls body; all others get an m3u with a relative a.mp3 and
            // an absolute stream address with a query.
            byte[] body = (exchange.getRequestURI().getPath().endsWith(".pls") ? "[playlist]\nFile1=b.mp3\nTitle1=B\nNumberOfEntries=1\n"
                    : "#EXTM3U\n#EXTINF:3,A\na.mp3\n" + base + "live?id=2\n").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // Only the first file has a title ("Radio") and a type ("url"); the description array
            // is empty.
            Playlist playlist = new Playlist.PlaylistExpander(host.app).expand(new String[] {base + "1.m3u", base + "2.pls"},
                    new String[] {"Radio"}, new String[0], new String[] {"url"}).build();
            // The m3u's entries come first and the pls entry last; relative names are resolved
            // against base, and the query stays in the address.
            assertEquals(base + "a.mp3 " + base + "live?id=2 " + base + "b.mp3", uris(playlist));
            // Item 1, the stream line with no #EXTINF before it, reads "Radio", the title given
            // for the first file; item 2 reads B from Title1.
            assertEquals("Radio B", playlist.getItem(1).title + " " + playlist.getItem(2).title);
            assertEquals(AudioItem.TrackType.URL, playlist.getItem(2).trackType);
        } finally {
            server.stop(0);
        }
    }

    /**
     * A cancel reaches the manager on the main thread; the work it then runs ends as cancelled.
     */
    @Test
    public void cancelEndsTheManagersWork() {
        // The service is created directly, so onStartCommand and AppHost.handle can be called in a
        // chosen order.
        Audio221130_PlaylistManager manager = Robolectric.buildService(Audio221130_PlaylistManager.class).create().get();
        // The cancel goes through onStartCommand, on the main thread, before any work has been
        // handed over.
        manager.onStartCommand(intent("CANCEL"), 0, 1);
        // Broadcasts sent before this point are left out of answers.
        int seen = shadowOf(host.app).getBroadcastIntents().size();
        AppHost.handle(manager, load(DAY));
        AppHost.handle(manager, expand());
        // Both jobs handled after the cancel end as cancelled, each with its own status, and the
        // last one decides getStatus.
        assertEquals(List.of("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), answers(MANAGER, seen));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio221130_PlaylistManager.getStatus(host.app));

        // An expansion that finished before the cancel leaves the cancelled one answered once.
        Audio221130_PlaylistManager again = Robolectric.buildService(Audio221130_PlaylistManager.class).create().get();
        AppHost.handle(again, expand());
        again.onStartCommand(intent("CANCEL"), 0, 1);
        seen = shadowOf(host.app).getBroadcastIntents().size();
        AppHost.handle(again, expand());
        assertEquals(List.of("ERROR CANCELLED_EXPANDING"), answers(MANAGER, seen));
    }

    @Test
    public void twinManagerWorksUnderItsOwnNames() {
        // The twin gets its own empty playlist and id, handed over through its own static setter.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        expander.id = "Audio220794/playlist_699373_631726_220794";
        Audio220794_PlaylistManager.setCurrentPlaylist(expander.build());
        Intent intent = new Intent(TWIN + ".action.EXPAND", null, host.app, Audio220794_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio220794_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio220794_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio220794_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio220794_track_types)
                .putExtra(EXTRA + "FILENAME", "Audio220794_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(TWIN, intent));
        // The twin's arrays give two tracks, tone_c and tone_d.
        assertEquals("tone_c.wav tone_d.wav", uris(Audio220794_PlaylistManager.getCurrentPlaylist()));
        assertEquals(PlaylistStatus.SAVED, Audio220794_PlaylistManager.getStatus(host.app));
        // The twin's run leaves the other manager's status unset, so each manager keeps its status
        // apart.
        assertEquals(PlaylistStatus.UNKNOWN, Audio221130_PlaylistManager.getStatus(host.app));
    }

    private Intent intent(String action) {
        // Every request names the same file, so saves and loads in a test meet on
        // Audio221130_playlist.json.
        return new Intent(MANAGER + ".action." + action, null, host.app, Audio221130_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "Audio221130_playlist.json");
    }

    private Intent load(long maxAge) {
        // MAX_AGE_MILLISECS is the oldest file age a load accepts; 0 means any age.
        return intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** As Audio221130.expandPlaylist: an empty playlist handed over, the arrays named. */
    private Intent expand() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        expander.id = "Audio221130/playlist_699373_631726_221130";
        // The empty playlist is handed over before the intent, since the manager expands the
        // playlist it finds set.
        Audio221130_PlaylistManager.setCurrentPlaylist(expander.build());
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio221130_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio221130_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio221130_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio221130_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private List<String> run(String manager, Intent intent) {
        // The count is taken before the start, so answers only sees this request's broadcasts.
        int seen = shadowOf(host.app).getBroadcastIntents().size();
        host.app.startService(intent);
        host.settle();
        return answers(manager, seen);
    }

    /** The manager's broadcasts since the first seen ones, with any status they carry. */
    private List<String> answers(String manager, int seen) {
        List<String> answers = new ArrayList<>();
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        for (Intent broadcast : sent.subList(seen, sent.size())) {
            String status = broadcast.getStringExtra(EXTRA + "STATUS");
            // For example, a broadcast ending ".broadcast.PLAYLIST_NOT_LOADED" with STATUS "STALE"
            // becomes "PLAYLIST_NOT_LOADED STALE".
            answers.add(broadcast.getAction().replace(manager + ".broadcast.", "") + (status != null ? " " + status : ""));
        }
        return answers;
    }

    /**
     * Joins the items' URIs with single spaces, in playlist order; an empty playlist gives "".
     * PlaylistTest uses it too.
     */
    static String uris(Playlist playlist) {
        StringBuilder uris = new StringBuilder();
        for (int i = 0; i < playlist.size(); i++) {
            uris.append(i > 0 ? " " : "").append(playlist.getItem(i).uri);
        }
        return uris.toString();
    }
}
