/*
 * Reads tags with MediaMetadataRetriever on the background thread, then gives the LocalTrack, or
 * null after any RuntimeException, to the listener from onPostExecute on the main thread.
 */
package com.renmevia.almuslim;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track at a URL.
 */
public class UrlTrackInfoTask extends TrackInfoTask<String, LocalTrack> {
    private final Listener listener;

    public UrlTrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected LocalTrack doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The overload with a header map takes a network URL; the empty map sends no extra
            // headers.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return LocalTrack.from(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // This runs in finally, so the retriever is released on success and failure alike.
                retriever.release();
            } catch (Exception e) {
                // nothing left to free
            }
        }
    }

    @Override
    protected void onPostExecute(LocalTrack result) {
        listener.audioTitleWasExtracted(result);
    }
}
