/*
 * Describes a track by uri, title, description and type, plus album, artist and year, which start
 * empty. The constructor turns null arguments into empty text and ASSET, so the checks below can
 * call methods on uri and title without null tests. It is parceled field by field, with the type
 * written by enum name. EMPTY is one shared instance handed out by empty().
 */
package com.renmevia.almuslim;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (an asset, a file, a URL or a live stream) and what it is
 * called.
 */
public class AudioItem implements Parcelable {

    public enum TrackType {
        ASSET, FILE, URL, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Reads the names used in the track type arrays: asset, file, url and live. Any other name
         * is taken from the uri: http and https give URL, the rest ASSET.
         */
        static TrackType fromName(String name, String uri) {
            if ("asset".equalsIgnoreCase(name)) return ASSET;
            if ("file".equalsIgnoreCase(name)) return FILE;
            if ("url".equalsIgnoreCase(name)) return URL;
            if ("live".equalsIgnoreCase(name)) return LIVE_STREAM;
            // An unknown name with an https uri gives URL; LIVE_STREAM comes only from the name
            // live, never from the uri.
            return isHttp(uri) ? URL : ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String uri;
    public String title;
    public String description;
    public String album = "";
    public String artist = "";
    public String year = "";
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri != null ? uri : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.trackType = trackType != null ? trackType : TrackType.ASSET;
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        // Reads in the order writeToParcel writes; the type comes back through valueOf of its
        // name.
        trackType = TrackType.valueOf(in.readString());
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    static boolean isHttp(String uri) {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /**
     * Only tracks fetched over http can be downloaded; a live stream has no end to download.
     */
    public boolean isDownloadable() {
        // A FILE or ASSET track with an http uri also fails here, while isShareableUrl looks only
        // at the uri.
        return trackType == TrackType.URL && isHttp(uri);
    }

    public boolean isShareableUrl() {
        return isHttp(uri);
    }

    /**
     * A track of the m3u or pls kind lists other tracks and is replaced by them when a playlist is
     * expanded.
     */
    public boolean isPlaylistFile() {
        // Lowercasing and dropping the query let a uri ending in List.M3U?x=1 match .m3u.
        String path = uri.toLowerCase();
        int query = path.indexOf('?');
        if (query >= 0) path = path.substring(0, query);
        return path.endsWith(".m3u") || path.endsWith(".pls");
    }

    public boolean isSameTrack(AudioItem other) {
        // Description, album, artist and year are not compared, so the same uri, title and type
        // count as one track.
        return other != null && uri.equals(other.uri) && title.equals(other.title) && trackType == other.trackType;
    }

    public static boolean areSameTrack(AudioItem first, AudioItem second) {
        // Two nulls count as the same track; one null does not.
        return first == null ? second == null : first.isSameTrack(second);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads in this order, so both must change together.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(trackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
