/*
 * Plain mutable record for one track. A new item has an empty path, position zero and status NONE,
 * and is not downloaded.
 */
package com.renmevia.almuslim;

/**
 * What the audio cache knows of one track: its local file, whether that is downloaded, where
 * playback got to and what is happening to it.
 */
public class CacheItem {

    public enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public String filePath = "";
    public int position;
    public Status status = Status.NONE;
    public boolean downloaded;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
