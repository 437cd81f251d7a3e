/*
 * Robolectric tests for the audio cache service, run against an HTTP server on a free local port.
 * The server sends a 200000-byte body in two halves. Paths ending ".html" are labelled text/html,
 * and paths starting "/cancel" send a FileDownloader cancel between the halves, so the cancel
 * arrives mid-download. Each test drives the service through intents or direct calls, calls
 * host.settle, and then checks item states, files on disk, and broadcasts captured through
 * StartTest.record.
 */
package com.Allelor.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private static final String PREFIX = "com.Allelor.Sounds.Notification.Effects.Music.Ringtones.";
    /**
     * All zero bytes; only the length matters, since the tests compare byte counts.
     */
    private static final byte[] TONE = new byte[200000];
    private final Host host = new Host();
    private final AudioCacheService cache = host.service(AudioCacheService.class);
    private final HttpServer server;
    private final String base;

    public CacheTest() throws Exception {
        // Port 0 lets the system pick a free port, which is read back to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean page = exchange.getRequestURI().getPath().endsWith(".html");
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/x-wav");
            // The full length is declared up front, so the two writes form one fixed-length body.
            exchange.sendResponseHeaders(200, TONE.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The first half is flushed so the client is already receiving when the cancel is
                // sent.
                out.write(TONE, 0, 100000);
                out.flush();
                // The cancel carries the same FROM_URI as the running download, plus the current
                // time as its timestamp.
                if (exchange.getRequestURI().getPath().startsWith("/cancel")) {
                    // the person cancels while the download runs
                    host.service(FileDownloader.class).onStartCommand(new Intent(PREFIX + "FileDownloader.action.CANCEL")
                            .putExtra(PREFIX + "extra.FROM_URI", uri(exchange.getRequestURI().getPath()))
                            .putExtra(PREFIX + "extra.TIMESTAMP", System.currentTimeMillis()), 0, 1);
                }
                // A client that drops the connection makes this write throw; the handler swallows
                // the error and carries on serving.
                out.write(TONE, 100000, TONE.length - 100000);
            } catch (java.io.IOException ignored) {
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Stopping with no delay frees the port after each test.
        server.stop(0);
    }

    private String uri(String path) {
        return base + path;
    }

    /**
     * Turns short names such as "DELETED" into full broadcast actions and returns the list that
     * StartTest.record fills as they arrive.
     */
    private List<String> record(String... actions) {
        String[] full = new String[actions.length];
        for (int i = 0; i < actions.length; i++) {
            full[i] = PREFIX + "AudioCache.broadcast." + actions[i];
        }
        return StartTest.record(host, full);
    }

    /**
     * uri may be null, as for SAVE_CACHE, which names no file.
     */
    private void startCache(String action, String uri) {
        host.app.startService(new Intent(PREFIX + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FROM_URI", uri));
        host.settle();
    }

    @Test
    public void downloadStoresTheFileAndPlaysItThenDeleteRemovesIt() throws Exception {
        String uri = uri("/tone.wav");
        // An immutable PendingIntent for Audio466421; the later check that this activity was
        // started shows that autoplay fired.
        PendingIntent autoplay = PendingIntent.getActivity(host.app, 0, new Intent(host.app, Audio466421.class), PendingIntent.FLAG_IMMUTABLE);
        host.app.startService(new Intent(PREFIX + "AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FROM_URI", uri).putExtra(PREFIX + "extra.AUTOPLAY", true)
                .putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplay));
        host.settle();
        File file = new File(cache.getItemPath(uri));
        assertTrue(cache.isItemCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(uri).state);
        // All 200000 bytes reached disk even though the server sent them in two writes.
        assertEquals(TONE.length, Files.readAllBytes(file.toPath()).length);
        assertEquals(Audio466421.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());

        // Recording starts just before DELETE, so only broadcasts caused by the deletion are
        // captured.
        List<String> seen = record("DELETED");
        startCache("DELETE", uri);
        assertFalse(file.exists());
        assertFalse(cache.isItemCached(uri));
        assertEquals("[DELETED]", seen.toString());
    }

    @Test
    public void aPageIsRefusedAndACancelStopsTheDownload() {
        List<String> seen = record("ERROR");
        // The html path is served as text/html, which must end in the ERROR state with exactly one
        // ERROR broadcast.
        startCache("DOWNLOAD", uri("/page.html"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(uri("/page.html")).state);
        assertEquals("[ERROR]", seen.toString());

        // The cancel sent mid-body must leave the item CANCELLED with no cache entry and no file.
        startCache("DOWNLOAD", uri("/cancel.wav"));
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(uri("/cancel.wav")).state);
        assertFalse(cache.isItemCached(uri("/cancel.wav")));
        assertFalse(new File(cache.getItemPath(uri("/cancel.wav"))).exists());
    }

    @Test
    public void cachedPendingAndMissingFilesAreHandled() {
        String uri = uri("/tone.wav");
        // A second request for a pending uri still returns true but queues no second service
        // intent; the one captured intent is then run by hand.
        cache.downloadItem(uri);
        assertTrue(cache.downloadItem(uri));
        Intent download = shadowOf(host.app).getNextStartedService();
        assertNull("a pending uri is downloaded once", shadowOf(host.app).getNextStartedService());
        host.app.startService(download);
        host.settle();

        // Once the file is cached, another request broadcasts ALREADY_IN_CACHE, leaves the
        // foreground stopped and sets the state to READY.
        List<String> seen = record("ALREADY_IN_CACHE");
        assertTrue(cache.downloadItem(uri));
        host.settle();
        assertEquals("[ALREADY_IN_CACHE]", seen.toString());
        assertTrue("no download is shown for a cached file", shadowOf(cache).isForegroundStopped());
        assertEquals(CacheItem.CacheState.READY, cache.getItem(uri).state);

        // The file is deleted behind the cache's back, so the next request must download it again.
        new File(cache.getItemPath(uri)).delete();
        cache.downloadItem(uri);
        host.settle();
        assertTrue(new File(cache.getItemPath(uri)).exists());
    }

    @Test
    public void aSavedCacheLoadsInANewServiceAndADownloadForAnotherFileIsRecorded() throws Exception {
        String uri = uri("/tone.wav");
        cache.selectCache("first.dat", false);
        host.settle();
        cache.downloadItem(uri);
        // Switching to second.dat must save first.dat with the download that finished meanwhile.
        cache.selectCache("second.dat", false);
        host.settle();
        AudioCacheMap first = AudioCacheMap.read(host.app, "first.dat");
        assertTrue("the updater recorded the download", first.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, first.getState(uri));

        // A QUEUED state saved into second.dat must be read back by a freshly built service that
        // selects the same file.
        cache.setItemState(uri("/other.wav"), CacheItem.CacheState.QUEUED);
        startCache("SAVE_CACHE", null);
        AudioCacheService.registerCache("second.dat", null);
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.selectCache("second.dat", false);
        host.settle();
        assertEquals(CacheItem.CacheState.QUEUED, fresh.getItem(uri("/other.wav")).state);
    }

    @Test
    public void bindingMergesAndDeletesTheActivitysOwnCacheFile() throws Exception {
        File kept = new File(cache.getCacheDirectory(), "kept.wav");
        kept.getParentFile().mkdirs();
        Files.write(kept.toPath(), TONE);
        // A cache file under the activity's own name lists kept.wav; after the activity starts,
        // the service uses audio_cache.dat, knows kept.wav, and the old file is gone.
        AudioCacheMap legacy = new AudioCacheMap(4, null);
        legacy.setFileName(uri("/kept.wav"), "kept.wav");
        legacy.setFlag(uri("/kept.wav"), true);
        legacy.write(host.app, "Audio466421_cache.dat");

        Robolectric.buildActivity(Audio466421.class).setup();
        host.settle();
        assertEquals("audio_cache.dat", cache.currentFileName);
        assertTrue(cache.isItemCached(uri("/kept.wav")));
        assertFalse(host.app.getFileStreamPath("Audio466421_cache.dat").exists());
    }

    @Test
    public void mergeKeepsThisMapsFilesAndDeletesTheOthers() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // The listener records each deleted file's name with its success flag, for example
        // "a2.wavtrue".
        AudioCacheMap mine = new AudioCacheMap(4, (uri, path, ok) -> deleted.add(new File(path).getName() + ok));
        AudioCacheMap other = new AudioCacheMap(4, null);
        mine.setFileName("a", "a1.wav");
        other.setFileName("a", "a2.wav");
        other.setFileName("b", "b.wav");
        File otherFile = new File(other.getPath("a"));
        otherFile.getParentFile().mkdirs();
        new FileOutputStream(otherFile).close();
        // For "a", present in both maps, mine keeps a1.wav and the other's a2.wav is deleted; "b",
        // present only in the other map, is taken over with its path under mine's directory.
        mine.merge(other);
        assertEquals(mine.getDirectory() + "/a1.wav", mine.getPath("a"));
        assertEquals(mine.getDirectory() + "/b.wav", mine.getPath("b"));
        assertFalse(otherFile.exists());
        assertEquals("[a2.wavtrue]", deleted.toString());
    }
}
