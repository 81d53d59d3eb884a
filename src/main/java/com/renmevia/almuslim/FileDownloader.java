/*
 * Downloads run one at a time on the IntentService worker thread. Each request reads FROM_URI over
 * HTTP into TO_PATH plus ".part" and renames that file into place only when it is complete, so a
 * half-written target never appears under TO_PATH. Results go out as broadcasts that carry the
 * request's uri, path and autoplay flag. A cancel acts twice: onStartCommand records its uri at
 * once on the main thread, so the copy loop can stop mid-download, and the queued cancel request
 * later clears that mark once every request ahead of it has run.
 */
package com.renmevia.almuslim;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads a URL to a file, one request at a time, and reports DOWNLOADING, then DOWNLOADED,
 * CANCELLED or ERROR. The CANCEL action stops the download of its FROM_URI that is running or waiting
 * before it.
 */
public class FileDownloader extends IntentService {
    /**
     * Requests with this action download nothing; they only set or clear cancelledUri.
     */
    static final String ACTION_CANCEL = "com.renmevia.almuslim.FileDownloader.action.CANCEL";
    static final String BROADCAST_DOWNLOADING = "com.renmevia.almuslim.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_DOWNLOADED = "com.renmevia.almuslim.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = "com.renmevia.almuslim.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.renmevia.almuslim.FileDownloader.broadcast.ERROR";
    static final String EXTRA_FROM_URI = "com.renmevia.almuslim.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.renmevia.almuslim.extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = "com.renmevia.almuslim.extra.ACCEPT_HEADER";
    static final String EXTRA_AUTOPLAY = "com.renmevia.almuslim.extra.AUTOPLAY";
    static final String EXTRA_OVERWRITE = "com.renmevia.almuslim.extra.OVERWRITE";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.renmevia.almuslim.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_ERROR_MESSAGE = "com.renmevia.almuslim.extra.ERROR_MESSAGE";

    /**
     * Written on the main thread and read in the worker's copy loop, hence volatile. It holds one
     * uri at a time, so a later cancel replaces the mark of an earlier one.
     */
    private volatile String cancelledUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs on the main thread as each request arrives, so a cancel reaches the download under
     * way on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelledUri = intent.getStringExtra(EXTRA_FROM_URI);
        }
        // Passing every intent through, cancels included, keeps them all in the worker queue in
        // arrival order.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Downloads queued before this cancel have seen it by now.
            if (intent.getStringExtra(EXTRA_FROM_URI).equals(cancelledUri)) {
                // Clears the mark only when no later cancel for another uri has replaced it in the
                // meantime.
                cancelledUri = null;
            }
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        File target = new File(toPath);
        // Bytes land in a sibling file; for /x/a.mp3 that file is /x/a.mp3.part.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            // An existing target counts as done unless OVERWRITE is set, so a repeated request
            // costs no network traffic.
            if (target.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
                broadcast(BROADCAST_DOWNLOADED, intent, null);
                return;
            }
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode performs the request. Any status other than 200 is reported as an
            // error, and that includes redirects the connection did not follow.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcast(BROADCAST_ERROR, intent, "HTTP " + code + " for " + fromUri);
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (contentType != null && unacceptable != null) {
                // Parameters are dropped before comparing: "text/html; charset=UTF-8" becomes
                // "text/html", which is then matched case-insensitively against the list.
                String mimeType = contentType.split(";")[0].trim();
                for (String type : unacceptable) {
                    if (type.equalsIgnoreCase(mimeType)) {
                        broadcast(BROADCAST_ERROR, intent, "Unacceptable type " + mimeType + " for " + fromUri);
                        return;
                    }
                }
            }
            // Sent only after the status and type checks have passed.
            broadcast(BROADCAST_DOWNLOADING, intent, null);
            // Creates the target's folders; the .part file lives in the same folder.
            target.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            boolean cancelled = false;
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    // Checked once per chunk of up to 8192 bytes, so a cancel stops the copy
                    // within one read.
                    if (fromUri.equals(cancelledUri)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                }
            } finally {
                // The streams are closed before the rename or delete below touches the .part file.
                out.close();
                in.close();
            }
            // Checked again after the loop, because a cancel that arrives after the last read
            // would otherwise let the file be kept.
            if (cancelled || fromUri.equals(cancelledUri)) {
                part.delete();
                broadcast(BROADCAST_CANCELLED, intent, null);
            } else if (part.renameTo(target)) {
                broadcast(BROADCAST_DOWNLOADED, intent, null);
            } else {
                part.delete();
                broadcast(BROADCAST_ERROR, intent, "Cannot write " + toPath);
            }
        } catch (IOException e) {
            // Network and file failures leave no .part file behind and report the exception text
            // as the error message.
            part.delete();
            broadcast(BROADCAST_ERROR, intent, e.toString());
        } finally {
            // Also runs on each early return above; connection stays null when the target already
            // existed.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Copies FROM_URI, TO_PATH and AUTOPLAY from the request so receivers can match a result to it
     * and decide whether to play. The error message is added only for errors.
     */
    private void broadcast(String action, Intent request, String errorMessage) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        if (errorMessage != null) {
            intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        }
        sendBroadcast(intent);
    }
}
