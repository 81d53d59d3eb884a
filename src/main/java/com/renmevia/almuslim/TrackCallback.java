/*
 * Runs one HTTP GET for the status page on the background thread and hands the result to the
 * listener on the main thread. Failures are recorded in two fields by failed, which returns null;
 * onPostExecute reads those fields when it gets null, so every null path must set them.
 */
package com.renmevia.almuslim;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a live stream's status on its server's status page, /7.html beside the stream.
 */
public class TrackCallback extends TrackInfoTask<String, ResolvedTrack> {

    public interface ResolveListener {
        void onResolved(ResolvedTrack track);

        /**
         * The error is the stream's address for ERROR_NOT_STATUS_PAGE and ERROR_MALFORMED, the
         * exception's text for ERROR_TRANSPORT; other codes are the server's HTTP status.
         */
        void onError(String error, int httpResponseCode);
    }

    /**
     * These codes are negative, so they never collide with an HTTP status code passed through the
     * same argument.
     */
    static final int ERROR_NOT_STATUS_PAGE = -1;
    static final int ERROR_TRANSPORT = -2;
    static final int ERROR_MALFORMED = -3;

    private final ResolveListener listener;
    private String error;
    private int errorCode;

    public TrackCallback(ResolveListener listener) {
        this.listener = listener;
    }

    @Override
    protected ResolvedTrack doInBackground(String... params) {
        String streamUrl = params[0];
        HttpURLConnection connection = null;
        try {
            URL url = new URL(streamUrl);
            connection = (HttpURLConnection) new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html").openConnection();
            // Such servers send their status page to browsers and the stream to everyone else.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                return failed(streamUrl, code);
            }
            ResolvedTrack track = ResolvedTrack.parse(read(connection.getInputStream()));
            return track != null ? track : failed(streamUrl, ERROR_NOT_STATUS_PAGE);
        } catch (IllegalArgumentException e) {
            return failed(streamUrl, ERROR_MALFORMED);
        } catch (IOException e) {
            // A malformed stream address is also an IOException and ends here; String.valueOf
            // turns a null message into "null".
            return failed(String.valueOf(e.getMessage()), ERROR_TRANSPORT);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private ResolvedTrack failed(String error, int code) {
        this.error = error;
        this.errorCode = code;
        return null;
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // A status page is short; a server that streams instead is cut off.
            while ((n = in.read(buffer)) > 0 && out.size() < 65536) {
                out.write(buffer, 0, n);
            }
            // ISO-8859-1 maps every byte to one character, so no byte sequence can fail to decode.
            return out.toString("ISO-8859-1");
        } finally {
            in.close();
        }
    }

    /**
     * A failed lookup is told with onError, then completed with ResolvedTrack.empty().
     */
    @Override
    protected void onPostExecute(ResolvedTrack result) {
        if (result == null) {
            listener.onError(error, errorCode);
        }
        listener.onResolved(result != null ? result : ResolvedTrack.empty());
    }
}
