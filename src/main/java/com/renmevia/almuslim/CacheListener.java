/*
 * Registered with a cache store through setListener; receives a file name and its new status.
 */
package com.renmevia.almuslim;

/**
 * Told of each status change in the audio cache.
 */
public interface CacheListener {
    void onStatusChanged(String fileName, CacheItem.Status status);
}
