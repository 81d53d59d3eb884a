/*
 * Every query and update is keyed by the track URL passed as fromUri. A track's file path,
 * download flag, playback position and status all live under that one key, and changes go to the
 * single listener set through setListener.
 */
package com.renmevia.almuslim;

/**
 * The audio cache's map of track URLs to their cache items.
 */
public interface CacheStore {
    boolean hasItem(String fromUri);

    boolean isInCache(String fromUri);

    CacheItem.Status getStatus(String fromUri);

    String getFilePath(String fromUri);

    String getLocalName(String fromUri);

    String createFileName(String fromUri);

    String getCachePath();

    CacheItem getItem(String fromUri);

    void setListener(CacheListener listener);

    void setPosition(String fromUri, int position);

    void updateItem(String fromUri, int position, CacheItem.Status status);

    void setStatus(String fromUri, CacheItem.Status status);

    void setFilePath(String fromUri, String filePath);

    void setDownloaded(String fromUri, boolean downloaded);
}
