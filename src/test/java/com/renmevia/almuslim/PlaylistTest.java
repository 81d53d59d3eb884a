/*
 * Checks Playlist's own rules without a screen: which track next and previous give under each
 * repeat mode and trigger, what shuffle keeps, and how a malformed pls file is expanded. tracks()
 * builds a PlaylistExpander from bare URIs with empty title, description and type arrays. Each
 * test then builds a Playlist from it and moves it with setCurrentIndex, next, previous and
 * shuffle.
 */
package com.renmevia.almuslim;

import static com.renmevia.almuslim.Playlist.Trigger.COMPLETION;
import static com.renmevia.almuslim.Playlist.Trigger.MANUAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The playlist rules that the screens and the player rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    static Playlist.PlaylistExpander tracks(String... uris) {
        // Empty title, description and type arrays leave every track with only its URI given.
        return new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication()).expand(uris, new String[0], new String[0], new String[0]);
    }

    /**
     * Past either end only ALL_TRACKS goes round; under ONE_TRACK a finished track plays again
     * while a user's next moves on.
     */
    @Test
    public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
        Playlist playlist = tracks("a", "b", "c").build();
        // A new playlist's first next gives "a", and previous from there gives null.
        assertEquals("a", playlist.next(MANUAL).uri);
        assertNull(playlist.previous());
        playlist.setCurrentIndex(2);
        // From the last track, a completion under OFF gives null and leaves the index at 2.
        assertNull(playlist.next(COMPLETION));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Under ONE_TRACK a completion replays "c", while a manual next at the end still gives
        // null.
        assertEquals("c", playlist.next(COMPLETION).uri);
        assertNull(playlist.next(MANUAL));
        playlist.setCurrentIndex(0);
        // From index 0, a manual next moves to "b", and a completion then replays "b".
        assertEquals("b", playlist.next(MANUAL).uri);
        assertEquals("b", playlist.next(COMPLETION).uri);

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        // ALL_TRACKS wraps both ways: a completion goes from "c" to "a", and previous from "a"
        // back to "c".
        assertEquals("a", playlist.next(COMPLETION).uri);
        assertEquals("c", playlist.previous().uri);
    }

    /**
     * Shuffling, and building in shuffle mode, keep the same tracks and the current one current.
     */
    @Test
    public void shuffleKeepsTheTracksAndTheCurrentOne() {
        Playlist.PlaylistExpander expander = tracks("a", "b", "c", "d", "e");
        expander.mode = Playlist.Mode.SHUFFLE;
        Playlist playlist = expander.build();
        // The current index is set by URI, because shuffle mode may have put "d" anywhere.
        playlist.setCurrentIndex(playlist.indexOfUri("d"));
        // Five rounds of shuffling, each checked again for the current track and the same five
        // URIs, sorted.
        for (int round = 0; round < 5; round++) {
            playlist.shuffle();
            assertEquals("d", playlist.getCurrentItem().uri);
            String[] uris = PlaylistManagerTest.uris(playlist).split(" ");
            Arrays.sort(uris);
            assertEquals("a b c d e", String.join(" ", uris));
        }
    }

    /**
     * A pls file whose FileN key has no number, or the number 0, adds no tracks; the other items stay.
     */
    @Test
    public void aPlsFileWithAMalformedKeyAddsNoTracks() throws Exception {
        File letter = File.createTempFile("letter", ".pls");
        // "FileA" has no number after File, and the Title1 line has no file to belong to.
        Files.write(letter.toPath(), "[playlist]\nFileA=one.mp3\nTitle1=Odd\n".getBytes("UTF-8"));
        File zero = File.createTempFile("zero", ".pls");
        Files.write(zero.toPath(), "[playlist]\nFile0=one.mp3\n".getBytes("UTF-8"));
        Playlist playlist = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication()).expand(
                new String[] {"a", letter.getPath(), zero.getPath(), "b"}, new String[0], new String[0],
                new String[] {"", "file", "file", ""}).build();
        // Neither pls file adds a track, and the items around them keep their order.
        assertEquals("a b", PlaylistManagerTest.uris(playlist));
    }
}
