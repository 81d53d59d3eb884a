/*
 * Holds the tracks of one screen or saved playlist together with a cursor, currentIndex, which is
 * -1 when no track is current. PlaylistExpander collects tracks from resource arrays, replacing
 * m3u or pls playlist files with their entries when expanding. Its build method copies them into a
 * new Playlist and shuffles it when the mode asks. next and previous then move the cursor
 * according to repeatMode. PlaylistFile saves a playlist as JSON through a temporary file and
 * reads it back in two steps, open then read, with a state field that another thread can set to
 * CANCEL.
 */
package com.renmevia.almuslim;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index and the modes that say which track plays next.
 * Shuffling reorders the list itself, so next and previous always walk the list in order.
 */
public class Playlist {

    public enum Mode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum Type { AUTOMATIC }

    /**
     * MANUAL is a user's next; COMPLETION is the end of a track, which repeats a single track.
     */
    public enum Trigger { MANUAL, COMPLETION }

    /**
     * Shared by every playlist's shuffle; reset replaces it with a new unseeded generator.
     */
    private static Random random = new Random();

    public String playlistId = "";
    public String name = "";
    public String description = "";
    public String author = "";
    public String imageUri = "";
    public String category = "";
    public String folder = "";
    public String ownerClassName = "";
    public Type type = Type.AUTOMATIC;
    public Mode mode = Mode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Kept in memory only: PlaylistFile neither saves nor restores it.
     */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current track; setCurrentIndex maps any out-of-range value to -1.
     */
    private int currentIndex = -1;

    /**
     * Starts the shuffle order afresh.
     */
    public static void reset() {
        random = new Random();
    }

    /**
     * True when a track of the arrays is a playlist file, whose entries are only known once it is
     * read.
     */
    public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesRes);
        String[] files = res.getStringArray(trackFilesRes);
        for (int i = 0; i < files.length; i++) {
            // A missing type entry becomes an empty name, so a types array shorter than the files
            // array still works.
            String type = i < types.length ? types[i] : "";
            // A throwaway item asks the same isPlaylistFile question that expand uses, so both
            // agree on which entries would be expanded.
            if (new AudioItem(files[i], "", "", AudioItem.TrackType.fromName(type, files[i])).isPlaylistFile()) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Out-of-range values clear the cursor instead of throwing; for example, 5 in a
        // three-track list gives -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // Excluding -1 means no index matches while no track is current, even when -1 is passed
        // in.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * The key under which the audio cache keeps the track: its uri.
     */
    public String getTrackKey(int index) {
        AudioItem item = getItem(index);
        // An invalid index yields an empty key, never null.
        return item != null ? item.uri : "";
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matches with isSameTrack, whereas indexOfUri compares only uri strings.
            if (items.get(i).isSameTrack(item)) return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) return i;
        }
        return -1;
    }

    /**
     * Moves to the track after the current one and returns it, or returns null and stays where it
     * is when there is none: past the last track only ALL_TRACKS starts again at the first, and a
     * finished track under ONE_TRACK is played again.
     */
    public AudioItem next(Trigger trigger) {
        if (items.isEmpty()) return null;
        // Only a track that ends by itself repeats under ONE_TRACK; a MANUAL next still advances.
        if (trigger == Trigger.COMPLETION && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return getCurrentItem();
        }
        // From -1 this gives 0, so next on a fresh playlist starts at the first track. With three
        // tracks and index 2, ALL_TRACKS gives 0, while OFF or ONE_TRACK returns null and
        // currentIndex stays 2.
        int index = currentIndex + 1;
        if (index >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) return null;
            index = 0;
        }
        currentIndex = index;
        return getCurrentItem();
    }

    /**
     * Moves to the track before the current one; before the first only ALL_TRACKS goes round to
     * the last, otherwise null is returned and the index stays.
     */
    public AudioItem previous() {
        if (items.isEmpty()) return null;
        // From index 0, or from -1 when no track is current, this is negative. ALL_TRACKS then
        // wraps to size - 1, which is 2 for three tracks.
        int index = currentIndex - 1;
        if (index < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) return null;
            index = items.size() - 1;
        }
        currentIndex = index;
        return getCurrentItem();
    }

    /**
     * Puts the tracks in a random order; the current track stays current at its new place.
     */
    public void shuffle() {
        // Captured before shuffling because the track's position changes under it.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items, random);
        if (current != null) {
            // Finds the captured object again with List.indexOf, which compares through equals.
            currentIndex = items.indexOf(current);
        }
    }

    public boolean hasSameOrder(Playlist other) {
        // Lists of different sizes differ at once. Otherwise each position must hold the same
        // track, so a shuffled copy of the same tracks does not match.
        if (other == null || other.items.size() != items.size()) return false;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) return false;
        }
        return true;
    }

    public boolean isSamePlaylist(Playlist other) {
        // Compares playlistId only, so tracks and their order play no part here.
        return other != null && playlistId.equals(other.playlistId);
    }

    /**
     * The same playlist with the same tracks in the same order and the same current track.
     */
    public boolean contentEquals(Object other) {
        if (!(other instanceof Playlist)) return false;
        Playlist playlist = (Playlist) other;
        // A null argument fails too, because instanceof is false for null.
        return isSamePlaylist(playlist) && hasSameOrder(playlist) && currentIndex == playlist.currentIndex;
    }

    /**
     * Builds playlists from the screens' four track arrays. expand puts the entries of each
     * playlist file (m3u or pls, from the assets or over http) where the file stood.
     */
    public static class PlaylistExpander {
        /**
         * PENDING until expand starts, EXPANDING while it runs, and DONE afterwards, even when a
         * cancel stopped it part-way.
         */
        private enum State { PENDING, EXPANDING, DONE }

        public String id = "";
        public String name = "";
        public String description = "";
        public String author = "";
        public String imageUri = "";
        public String category = "";
        public String folder = "";
        public String ownerClassName = "";
        public Type type = Type.AUTOMATIC;
        public Mode mode = Mode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final Context context;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * volatile so that another thread sees the state changes and the cancel flag.
         */
        private volatile State state = State.PENDING;
        private volatile boolean cancelled;

        public PlaylistExpander(Context context) {
            this.context = context;
        }

        /**
         * For the playlist managers, which have no screen: files are read through the
         * application.
         */
        public PlaylistExpander(String id, String name) {
            this(AndromoApplication.getContext());
            this.id = id != null ? id : "";
            this.name = name != null ? name : "";
        }

        /**
         * Adds every entry as it stands, without reading playlist files, and resolves the arrays
         * through the given context rather than the stored one.
         */
        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int trackTypesRes) {
            Resources res = context.getResources();
            String[] uris = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(trackTypesRes);
            for (int i = 0; i < uris.length; i++) {
                items.add(newItem(uris, titles, descriptions, types, i));
            }
            return this;
        }

        public PlaylistExpander expand(String[] uris, String[] titles, String[] descriptions, String[] types) {
            state = State.EXPANDING;
            // Tracks are appended, in array order, after any already added. A cancel stops before
            // the next entry and keeps what was gathered.
            for (int i = 0; i < uris.length && !cancelled; i++) {
                AudioItem item = newItem(uris, titles, descriptions, types, i);
                if (!item.isPlaylistFile()) {
                    items.add(item);
                    continue;
                }
                try {
                    // The file's entries take its place in the order; for example, a two-entry m3u
                    // at position 1 of [a, list, b] gives [a, e1, e2, b].
                    items.addAll(readPlaylistFile(item));
                } catch (IOException | NumberFormatException | IndexOutOfBoundsException e) {
                    // A playlist file that cannot be read or parsed adds no tracks.
                    e.printStackTrace();
                }
            }
            state = State.DONE;
            return this;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isExpanding() {
            return state == State.EXPANDING;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.playlistId = id;
            playlist.name = name;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUri = imageUri;
            playlist.category = category;
            playlist.folder = folder;
            playlist.ownerClassName = ownerClassName;
            playlist.type = type;
            playlist.mode = mode;
            playlist.repeatMode = repeatMode;
            // Copies the list of items, so later expand or addTracks calls do not change a
            // playlist already built.
            playlist.items.addAll(items);
            if (mode == Mode.SHUFFLE) {
                // Shuffled after copying, so the expander keeps its array order; currentIndex
                // stays -1 through the shuffle.
                playlist.shuffle();
            }
            return playlist;
        }

        private static AudioItem newItem(String[] uris, String[] titles, String[] descriptions, String[] types, int i) {
            // Missing titles, descriptions or types become empty strings, so only the uris array
            // must cover every index.
            String type = i < types.length ? types[i] : "";
            return new AudioItem(uris[i], i < titles.length ? titles[i] : "", i < descriptions.length ? descriptions[i] : "",
                    AudioItem.TrackType.fromName(type, uris[i]));
        }

        private List<AudioItem> readPlaylistFile(AudioItem playlistItem) throws IOException {
            InputStream in;
            HttpURLConnection connection = null;
            // The uri decides the source. An http uri is fetched over the network and a FILE track
            // is read as a path. Anything else is an asset name, prefixed with folder when one is
            // set; for example, folder "audio" and "list.m3u" give "audio/list.m3u".
            if (AudioItem.isHttp(playlistItem.uri)) {
                connection = (HttpURLConnection) new URL(playlistItem.uri).openConnection();
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    connection.disconnect();
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + playlistItem.uri);
                }
                in = connection.getInputStream();
            } else if (playlistItem.trackType == AudioItem.TrackType.FILE) {
                in = new FileInputStream(playlistItem.uri);
            } else {
                in = context.getAssets().open(folder.length() > 0 ? folder + "/" + playlistItem.uri : playlistItem.uri);
            }
            // The stream and the connection are closed even when parsing throws.
            try {
                return parseEntries(in, playlistItem);
            } finally {
                in.close();
                if (connection != null) connection.disconnect();
            }
        }

        /**
         * Reads m3u lines (a #EXTINF line titles the entry after it) or pls FileN and TitleN keys.
         * An entry without a title takes the playlist file's; a live stream's entries stay live; a
         * relative entry of a file fetched over http lies beside that file.
         */
        private List<AudioItem> parseEntries(InputStream in, AudioItem playlistItem) throws IOException {
            // Entries collect by position in two parallel lists. A null uri slot is a gap left by
            // pls numbering and is skipped below.
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            List<String> uris = new ArrayList<String>();
            List<String> titles = new ArrayList<String>();
            String pendingTitle = null;
            boolean pls = false;
            String line;
            // A cancel stops the reading, and the entries parsed so far are still returned.
            while ((line = reader.readLine()) != null && !cancelled) {
                line = line.trim();
                if (line.length() == 0) continue;
                int eq = line.indexOf('=');
                String lower = line.toLowerCase();
                // The title is the text after the first comma, so "#EXTINF:60,Intro" gives
                // "Intro". It applies only to the next uri line.
                if (lower.startsWith("#extinf:")) {
                    int comma = line.indexOf(',');
                    pendingTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                } else if (lower.equals("[playlist]")) {
                    pls = true;
                } else if (pls && lower.startsWith("file") && eq > 4) {
                    // The 4 skips the word File, so "File2=x.mp3" gives n = 2 and stores x.mp3 at
                    // index 1. A non-number in between throws NumberFormatException, and File0
                    // gives index -1, which throws IndexOutOfBoundsException. Either one makes
                    // expand drop the whole file.
                    int n = Integer.parseInt(line.substring(4, eq).trim());
                    set(uris, n - 1, line.substring(eq + 1).trim());
                } else if (pls && lower.startsWith("title") && eq > 5) {
                    // Works like FileN, but skips the five letters of Title.
                    int n = Integer.parseInt(line.substring(5, eq).trim());
                    set(titles, n - 1, line.substring(eq + 1).trim());
                } else if (!pls && !line.startsWith("#")) {
                    set(titles, uris.size(), pendingTitle);
                    // The title was stored at the index this uri takes now, or null when no
                    // #EXTINF came before it.
                    uris.add(line);
                    pendingTitle = null;
                }
            }
            List<AudioItem> entries = new ArrayList<AudioItem>();
            for (int i = 0; i < uris.size(); i++) {
                String uri = uris.get(i);
                if (uri == null) continue;
                // Resolved against the playlist's own URL: a relative "b.mp3" in a list fetched
                // from .../dir/list.m3u becomes .../dir/b.mp3, while absolute entries stay
                // unchanged.
                if (AudioItem.isHttp(playlistItem.uri)) uri = new URL(new URL(playlistItem.uri), uri).toString();
                // Falls back to the playlist file's title when the entry had none.
                String title = i < titles.size() && titles.get(i) != null ? titles.get(i) : playlistItem.title;
                // Entries of a live-stream list are all LIVE_STREAM. Otherwise an http entry
                // becomes URL, and anything else keeps the list's own type.
                AudioItem.TrackType type = playlistItem.trackType.isLiveStream() ? AudioItem.TrackType.LIVE_STREAM
                        : AudioItem.isHttp(uri) ? AudioItem.TrackType.URL : playlistItem.trackType;
                entries.add(new AudioItem(uri, title, playlistItem.description, type));
            }
            return entries;
        }

        private static void set(List<String> list, int index, String value) {
            while (list.size() <= index) list.add(null);
            list.set(index, value);
        }
    }

    /**
     * A playlist kept as JSON in the app's files folder. A load is open, then read; state says
     * what the file is doing, and CANCEL set from another thread makes read give nothing.
     */
    public static class PlaylistFile {
        /**
         * Also serves as the file's state: LOAD from open until read finishes, SAVE during write,
         * and CANCEL when a caller sets it.
         */
        public enum Action { NONE, LOAD, SAVE, CANCEL, STOP }

        public volatile Action state = Action.NONE;
        /**
         * The file's modification time in milliseconds, taken by open when the file exists.
         */
        public long lastModified;

        private final Playlist playlist;
        private File file;

        public PlaylistFile() {
            this(null);
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == Action.LOAD;
        }

        public boolean isSaving() {
            return state == Action.SAVE;
        }

        public boolean isCancelled() {
            return state == Action.CANCEL;
        }

        public boolean isStopped() {
            return state == Action.STOP;
        }

        public void open(Context context, String filename) throws IOException {
            // A cancelled load stays cancelled: open returns without touching the file and leaves
            // state as CANCEL.
            if (isCancelled()) return;
            state = Action.LOAD;
            file = context.getFileStreamPath(filename);
            // A missing file resets state to NONE before throwing, so isLoading is false again.
            if (!file.exists()) {
                state = Action.NONE;
                throw new FileNotFoundException(file.getPath());
            }
            lastModified = file.lastModified();
        }

        public Playlist read(Context context) throws IOException {
            if (file == null || isCancelled()) return null;
            // The array is sized to the whole file up front.
            byte[] data = new byte[(int) file.length()];
            FileInputStream in = new FileInputStream(file);
            try {
                int read = 0;
                // Loops because one read may return fewer bytes than asked for; it stops early at
                // the end of the stream.
                while (read < data.length) {
                    int n = in.read(data, read, data.length - read);
                    if (n < 0) break;
                    read += n;
                }
            } finally {
                in.close();
            }
            // Checked again after reading, so a cancel that came during the read discards the data
            // and state stays CANCEL.
            if (isCancelled()) return null;
            try {
                Playlist loaded = fromJson(new JSONObject(new String(data, "UTF-8")));
                state = Action.NONE;
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                state = Action.NONE;
                throw new IOException("Bad playlist file " + file.getName(), e);
            }
        }

        public void write(Context context, String filename) throws IOException {
            // Writes to name.tmp and renames it over the target, so a reader never sees a
            // half-written playlist.
            state = Action.SAVE;
            try {
                File target = context.getFileStreamPath(filename);
                File temp = new File(target.getPath() + ".tmp");
                OutputStream out = new FileOutputStream(temp);
                try {
                    out.write(toJson(playlist).toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                if (!temp.renameTo(target)) {
                    throw new IOException("Cannot write " + target.getPath());
                }
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                // Returns to NONE only if nothing changed the state meanwhile, so a CANCEL set
                // during the save survives.
                if (state == Action.SAVE) state = Action.NONE;
            }
        }

        /**
         * Key names here must match those in fromJson. Enums are stored by name, so renaming a
         * constant makes files that hold the old name fail to load.
         */
        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.playlistId);
            json.put("name", playlist.name);
            json.put("description", playlist.description);
            json.put("author", playlist.author);
            json.put("imageUri", playlist.imageUri);
            json.put("category", playlist.category);
            json.put("folder", playlist.folder);
            json.put("owner", playlist.ownerClassName);
            json.put("type", playlist.type.name());
            json.put("mode", playlist.mode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("currentIndex", playlist.currentIndex);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                track.put("uri", item.uri);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("album", item.album);
                track.put("artist", item.artist);
                track.put("year", item.year);
                track.put("type", item.trackType.name());
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            // id and tracks are required, because getString and getJSONArray throw when they are
            // missing; every other field falls back to empty or its default.
            playlist.playlistId = json.getString("id");
            playlist.name = json.optString("name");
            playlist.description = json.optString("description");
            playlist.author = json.optString("author");
            playlist.imageUri = json.optString("imageUri");
            playlist.category = json.optString("category");
            playlist.folder = json.optString("folder");
            playlist.ownerClassName = json.optString("owner");
            playlist.type = Type.valueOf(json.optString("type", Type.AUTOMATIC.name()));
            playlist.mode = Mode.valueOf(json.optString("mode", Mode.SEQUENTIAL.name()));
            playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                // Each track needs uri and type; album, artist and year are set after
                // construction.
                AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"), track.optString("description"),
                        AudioItem.TrackType.valueOf(track.getString("type")));
                item.album = track.optString("album");
                item.artist = track.optString("artist");
                item.year = track.optString("year");
                playlist.items.add(item);
            }
            // Goes through setCurrentIndex, so an index past the loaded tracks becomes -1.
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }
    }
}
