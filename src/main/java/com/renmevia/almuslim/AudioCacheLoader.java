/*
 * Runs one load per intent on the IntentService worker thread: onHandleIntent reads the named file
 * as UTF-8 text, parses it with AudioCacheMap.fromJson and answers with a broadcast that echoes
 * the filename. onDestroy runs on the main thread and raises the cancelled flag, which the worker
 * checks once, after parsing, to choose CANCELLED over LOADED.
 */
package com.renmevia.almuslim;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an audio cache file from the app's files and hands the map to AudioCacheService in its
 * LOADED broadcast. A file that does not exist yet is an empty cache; a stop while reading ends
 * in CANCELLED, a file that cannot be read in ERROR.
 */
public class AudioCacheLoader extends IntentService {
    static final String BROADCAST_LOADED = "com.renmevia.almuslim.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_CANCELLED = "com.renmevia.almuslim.AudioCacheLoader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.renmevia.almuslim.AudioCacheLoader.broadcast.ERROR";
    static final String EXTRA_FILENAME = "com.renmevia.almuslim.extra.FILENAME";
    static final String EXTRA_AUDIO_CACHE = "com.renmevia.almuslim.extra.AUDIO_CACHE";

    /**
     * Written by onDestroy and read by the worker thread, so it is volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        Intent result;
        try {
            File file = getFileStreamPath(filename);
            // An unknown status name in the file makes Status.valueOf throw
            // IllegalArgumentException, which is why that exception is caught here with the read
            // and parse failures.
            AudioCacheMap cache = file.exists() ? AudioCacheMap.fromJson(readText(file)) : new AudioCacheMap();
            if (cancelled) {
                result = new Intent(BROADCAST_CANCELLED);
            } else {
                result = new Intent(BROADCAST_LOADED);
                result.putExtra(EXTRA_AUDIO_CACHE, cache);
            }
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = new Intent(BROADCAST_ERROR);
        }
        // Intent resolution needs every category of an intent to be in a receiver's filter, so
        // receivers must list CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Every answer, errors included, carries the filename so a receiver can match it to its
        // request.
        result.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(result);
    }

    private static String readText(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // Reads the whole file into memory in 8 KB chunks before decoding it.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
