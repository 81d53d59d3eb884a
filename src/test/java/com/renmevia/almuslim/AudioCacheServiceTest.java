/*
 * Drives AudioCacheService through AppHost with the same intents the app sends, against a local
 * HTTP server that answers every path with four bytes. Each test reads the service's state
 * directly, once the intent and its follow-up work have run.
 */
package com.renmevia.almuslim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Used only as a cache key; no test fetches it.
     */
    private static final String TRACK = "http://example.org/track.mp3";
    private AppHost host;
    private AudioCacheService service;
    private HttpServer server;

    @Before
    public void startService() throws Exception {
        host = new AppHost();
        service = host.service(AudioCacheService.class);
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean page = exchange.getRequestURI().getPath().endsWith(".html");
            // The Content-Type depends on the path: ".html" answers as a web page and everything
            // else as audio, so the service's check on the answer type can be tested.
            exchange.getResponseHeaders().add("Content-Type", page ? "text/html" : "audio/mpeg");
            // Status 200 with a length of 4, matching the body written next.
            exchange.sendResponseHeaders(200, 4);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(new byte[]{1, 2, 3, 4});
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void send(String action, String extra, String value) {
        // Actions and extras take these prefixes, so send("DOWNLOAD", "FROM_URI", u) sends action
        // "com.renmevia.almuslim.AudioCache.action.DOWNLOAD" with u under
        // "com.renmevia.almuslim.extra.FROM_URI".
        host.deliver(new Intent(host.app, AudioCacheService.class).setAction("com.renmevia.almuslim.AudioCache.action." + action)
                .putExtra("com.renmevia.almuslim.extra." + extra, value));
        host.settle();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void downloadEndsDownloadedWithTheFileOnDisk() throws Exception {
        send("DOWNLOAD", "FROM_URI", url("/a.mp3"));

        assertEquals(CacheItem.Status.DOWNLOADED, service.getStatus(url("/a.mp3")));
        assertTrue(service.isInCache(url("/a.mp3")));
        // The file must hold exactly the four bytes the server sent.
        assertEquals(4, Files.size(new File(service.getFilePath(url("/a.mp3"))).toPath()));
    }

    @Test
    public void htmlAnswerEndsInError() {
        send("DOWNLOAD", "FROM_URI", url("/a.html"));

        assertEquals(CacheItem.Status.ERROR, service.getStatus(url("/a.html")));
        assertFalse(service.isInCache(url("/a.html")));
    }

    @Test
    public void savedMapIsLoadedBack() {
        service.setFilePath(TRACK, "/cache/track.mp3");
        service.setDownloaded(TRACK, true);
        send("SAVE_CACHE", "FILENAME", "test_cache.dat");
        // Clearing the flag after saving means the assertions below pass only if LOAD_CACHE
        // restores the saved map.
        service.setDownloaded(TRACK, false);
        send("LOAD_CACHE", "FILENAME", "test_cache.dat");

        assertTrue(service.isInCache(TRACK));
        assertEquals("/cache/track.mp3", service.getFilePath(TRACK));
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        File file = new File(service.createFileName(TRACK));
        file.getParentFile().mkdirs();
        // An empty file is enough, since the test only checks that DELETE removes it.
        new FileOutputStream(file).close();
        service.setFilePath(TRACK, file.getPath());
        service.setDownloaded(TRACK, true);
        send("DELETE", "FROM_URI", TRACK);

        assertFalse(file.exists());
        assertFalse(service.isInCache(TRACK));
        assertEquals(CacheItem.Status.READY, service.getStatus(TRACK));
    }

    @Test
    public void queueCacheSavesTheLoadedMapBeforeLoadingTheNext() {
        // Switching to second.dat must first save first.dat with TRACK in it; loading first.dat
        // again then brings TRACK back.
        service.queueCache("first.dat");
        host.settle();
        service.setDownloaded(TRACK, true);
        service.queueCache("second.dat");
        host.settle();
        assertFalse(service.hasItem(TRACK));

        service.queueCache("first.dat");
        host.settle();
        assertTrue(service.isInCache(TRACK));
    }
}
