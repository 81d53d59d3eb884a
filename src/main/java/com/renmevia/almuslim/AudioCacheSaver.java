/*
 * Runs one save per intent on the IntentService worker thread. The map from the intent is written
 * as UTF-8 JSON to a .tmp file beside the target, which is then renamed over it, so the old file
 * stays whole until the rename. It reuses AudioCacheLoader's extra keys and echoes the filename in
 * every answer.
 */
package com.renmevia.almuslim;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the audio cache map it is given to a file in the app's files and answers SAVED; a stop
 * before the file is replaced ends in CANCELLED, a failed write in ERROR.
 */
public class AudioCacheSaver extends IntentService {
    static final String BROADCAST_SAVED = "com.renmevia.almuslim.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "com.renmevia.almuslim.AudioCacheSaver.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.renmevia.almuslim.AudioCacheSaver.broadcast.ERROR";

    /**
     * Set by onDestroy on the main thread and read by the worker once, after the temp file is
     * closed.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
        AudioCacheMap cache = intent.getParcelableExtra(AudioCacheLoader.EXTRA_AUDIO_CACHE);
        String action;
        try {
            File target = getFileStreamPath(filename);
            File temp = new File(target.getPath() + ".tmp");
            OutputStream out = new FileOutputStream(temp);
            try {
                out.write(cache.toJson().getBytes("UTF-8"));
            } finally {
                // The stream is closed before the rename, also when the write fails.
                out.close();
            }
            if (cancelled) {
                temp.delete();
                action = BROADCAST_CANCELLED;
            } else if (temp.renameTo(target)) {
                action = BROADCAST_SAVED;
            } else {
                action = BROADCAST_ERROR;
            }
        } catch (IOException | JSONException | RuntimeException e) {
            action = BROADCAST_ERROR;
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheLoader.EXTRA_FILENAME, filename);
        sendBroadcast(result);
    }
}
