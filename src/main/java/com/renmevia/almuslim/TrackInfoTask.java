/*
 * Shared AsyncTask base with a Listener through which a tag lookup passes its LocalTrack, or null,
 * back to the screen.
 */
package com.renmevia.almuslim;

import android.os.AsyncTask;

/**
 * Base of the background lookups behind the track info dialog, so the screen can cancel whichever
 * one runs.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    public interface Listener {
        /**
         * Gets the track's tags, or null when they could not be read.
         */
        void audioTitleWasExtracted(LocalTrack results);
    }
}
