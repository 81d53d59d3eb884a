/*
 * Parses a status page by splitting the text between its body tags on commas into six integers and
 * a title. parse builds a new track on each call, while empty() always returns one shared
 * instance.
 */
package com.renmevia.almuslim;

import java.util.Locale;

/**
 * A live stream's status as its server's status page (/7.html) gives it: the body holds
 * currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle.
 */
public class ResolvedTrack {
    private static final ResolvedTrack EMPTY = new ResolvedTrack();

    public int currentListeners;
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    /**
     * The one track that stands for no status; callers compare with it by reference.
     */
    public static ResolvedTrack empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Returns null for a page with no body, the mark of something other than a status page, and
     * throws IllegalArgumentException for a body that is not the seven fields.
     */
    static ResolvedTrack parse(String html) {
        String lower = html.toLowerCase(Locale.US);
        int bodyTag = lower.indexOf("<body");
        // Looks for the '>' that ends the opening tag, so a tag with attributes such as <body
        // class=x> still works; searching the lowercased copy makes tag case not matter.
        int bodyStart = bodyTag >= 0 ? lower.indexOf('>', bodyTag) : -1;
        int bodyEnd = lower.indexOf("</body>");
        if (bodyStart < 0 || bodyEnd < bodyStart) {
            return null;
        }
        // The limit of 7 keeps any commas in the title inside the last field:
        // "3,1,5,100,2,128,Artist, Song" gives bitrate 128 and songTitle "Artist, Song".
        String[] fields = html.substring(bodyStart + 1, bodyEnd).trim().split(",", 7);
        if (fields.length < 7) {
            throw new IllegalArgumentException("Status page has " + fields.length + " fields");
        }
        ResolvedTrack track = new ResolvedTrack();
        // Integer.parseInt throws NumberFormatException, itself an IllegalArgumentException, so a
        // non-numeric count fails the same way as too few fields.
        track.currentListeners = Integer.parseInt(fields[0].trim());
        track.streamStatus = Integer.parseInt(fields[1].trim());
        track.peakListeners = Integer.parseInt(fields[2].trim());
        track.maxListeners = Integer.parseInt(fields[3].trim());
        track.uniqueListeners = Integer.parseInt(fields[4].trim());
        track.bitrate = Integer.parseInt(fields[5].trim());
        track.songTitle = fields[6].trim();
        return track;
    }
}
