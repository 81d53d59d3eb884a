/*
 * Holds a file's four text tags, with nulls turned into empty strings. Instances are built from a
 * MediaMetadataRetriever that the caller has already pointed at a file.
 */
package com.renmevia.almuslim;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track's file: title, artist, album and year, each "" when the file has none.
 */
public class LocalTrack {
    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    public LocalTrack(String title, String artist, String album, String year) {
        this.title = title != null ? title : "";
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
    }

    /**
     * The file's tags, or null when it holds none of the four.
     */
    static LocalTrack from(MediaMetadataRetriever retriever) {
        // extractMetadata gives null for a missing tag, and the constructor turns each null into
        // an empty string.
        LocalTrack track = new LocalTrack(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        // Joining the four tags tests them all at once: the result is empty only when every tag is
        // empty. For example, an empty title with the other three tags missing gives null.
        return (track.title + track.artist + track.album + track.year).length() > 0 ? track : null;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }
}
