/*
 * Robolectric tests that drive AudioCacheService through intents and through the controller its
 * binder returns, against a local HTTP server serving fixed audio bytes, an HTML page and 404s.
 * Each test records the service's broadcasts through Host and checks item status, files on disk
 * and saved cache files. The assertions come right after send, start or settle, so they expect the
 * work those calls began to be finished.
 */
package com.valrelio.roro;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of every intent extra key the service reads and broadcasts, e.g. EXTRA + "FROM_URI".
     */
    private static final String EXTRA = "com.valrelio.roro.extra.";
    /**
     * Payload for every non-HTML response; setUp fills it with i cast to byte, so the bytes repeat
     * every 256 and a cached file can be compared byte for byte.
     */
    private static final byte[] AUDIO = new byte[20000];

    /**
     * Counts requests for .mp3 paths; it is atomic because the server's handler runs on its own
     * threads while the test thread reads it.
     */
    private final AtomicInteger audioRequests = new AtomicInteger();
    private HttpServer server;
    private Host host;
    private AudioCacheService service;
    private AudioCacheController controller;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < AUDIO.length; i++)
            AUDIO[i] = (byte) i;
        // Port 0 lets the system pick a free port, which url() reads back; the backlog of 0 takes
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // HTML paths get a short page typed text/html; every other path, including the
            // /missing ones, gets AUDIO typed audio/mpeg.
            byte[] body = path.endsWith(".html") ? "<html></html>".getBytes() : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            if (path.endsWith(".mp3"))
                audioRequests.incrementAndGet();
            // Paths starting with /missing answer 404 but still send the full audio body, so only
            // the status code is wrong for them.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();

        host = new Host();
        service = host.create(AudioCacheService.class);
        controller = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private List<Intent> heard(String name) {
        return host.heard(Host.CACHE + "broadcast." + name);
    }

    private Intent action(String name, String url) {
        return new Intent(Host.CACHE + "action." + name).putExtra(EXTRA + "FROM_URI", url);
    }

    private Intent save(String filename) {
        return new Intent(Host.CACHE + "action.SAVE_CACHE").putExtra(EXTRA + "FILENAME", filename);
    }

    @Test
    public void downloadLandsInTheCacheOnceAndEndsTheForegroundNotification() throws Exception {
        String url = url("/a.mp3");
        host.send(service, action("DOWNLOAD", url));

        String path = controller.getItemPath(url);
        assertTrue(path.startsWith(controller.getCurrentCachePath()));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(controller.isItemCached(url));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, controller.getCacheItem(url).status);
        assertEquals(path, heard("DOWNLOADING").get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(url, heard("DOWNLOADED").get(0).getStringExtra(EXTRA + "FROM_URI"));
        // Once the download ends the service must have left the foreground and must leave no
        // notification posted.
        assertTrue(shadowOf(service).isForegroundStopped());
        NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notifications).size());

        // A second DOWNLOAD of the same URL answers ALREADY_IN_CACHE; the counter still at 1 shows
        // that no second HTTP request was made.
        host.send(service, action("DOWNLOAD", url));
        assertEquals(path, heard("ALREADY_IN_CACHE").get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(1, audioRequests.get());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void autoplayIntentIsSentOnceTheFileIsThere() {
        // The service is expected to fire this PendingIntent once the file is downloaded; the
        // check takes it as the first broadcast the application recorded.
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        host.send(service, action("DOWNLOAD", url("/b.mp3")).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));

        assertEquals("test.PLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void failedDownloadsReportTheDownloadersMessageAndLeaveNoFile() {
        // /missing.mp3 fails with a 404 and /page.html comes back 200 as HTML; both must end as
        // ERROR with no file at the item's path, and the list is cleared each pass so index 0 is
        // this URL's ERROR.
        for (String url : new String[] {url("/missing.mp3"), url("/page.html")}) {
            host.heard.clear();
            host.send(service, action("DOWNLOAD", url));

            assertTrue(heard("ERROR").get(0).getStringExtra(EXTRA + "FILE").contains(url));
            assertEquals(CacheItem.CacheStatus.ERROR, controller.getCacheItem(url).status);
            assertFalse(controller.isItemCached(url));
            assertFalse(new File(controller.getItemPath(url)).exists());
        }
    }

    @Test
    public void deleteRemovesTheFileAndUncachesTheItem() {
        String url = url("/c.mp3");
        host.send(service, action("DOWNLOAD", url));
        String path = controller.getItemPath(url);

        host.send(service, action("DELETE", url));

        assertFalse(new File(path).exists());
        assertFalse(controller.isItemCached(url));
        // Deleting keeps the item in the map but sets it back to READY; the second deleteCache
        // finds nothing to delete and returns false.
        assertEquals(CacheItem.CacheStatus.READY, controller.getCacheItem(url).status);
        assertEquals(path, heard("DELETED").get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(controller.deleteCache(url));
    }

    @Test
    public void saveWritesTheFileAndOnlyIfChangedSkipsAnUnchangedCache() {
        controller.setItemStatusWithProgress(url("/d.mp3"), 10, CacheItem.CacheStatus.QUEUED);
        host.send(service, save("saved.json"));

        assertTrue(host.app.getFileStreamPath("saved.json").exists());
        assertEquals("saved.json", heard("SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));

        // Nothing changed since the last save, so with ONLY_IF_CHANGED the service skips the write
        // and sends no second SAVED.
        host.send(service, save("saved.json").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertEquals(1, heard("SAVED").size());
    }

    @Test
    public void selectAndLoadRestoreTheSavedItemsAndAMissingFileIsAnError() {
        String url = url("/e.mp3");
        host.send(service, action("DOWNLOAD", url));
        String path = controller.getItemPath(url);
        host.send(service, save("select.json"));
        // As in a new process: the map is read back from the file.
        AudioCacheService.registerCache("select.json", null);
        // Uncaching the live item means a cached result after selectCache can only come from the
        // file.
        controller.setItemCached(url, false);

        service.selectCache("select.json", false);
        // The checks follow settle, which lets the load started by selectCache complete.
        host.settle();
        assertTrue(controller.isItemCached(url));
        assertEquals(path, controller.getItemPath(url));
        assertEquals("select.json", heard("LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));

        host.send(service, new Intent(Host.CACHE + "action.LOAD_CACHE"));
        assertEquals(2, heard("LOADED").size());

        // A new service has no current file yet: loading a named file switches to it.
        AudioCacheService fresh = host.create(AudioCacheService.class);
        host.send(fresh, new Intent(Host.CACHE + "action.LOAD_CACHE").putExtra(EXTRA + "FILENAME", "select.json"));
        assertTrue(fresh.isItemCached(url));
        assertEquals("select.json", fresh.currentFilename);

        // A file that was never saved cannot be selected and yields exactly one ERROR broadcast.
        service.selectCache("never-saved.json", false);
        host.settle();
        assertEquals(1, heard("ERROR").size());
    }

    @Test
    public void mergeAndDeleteJoinsTheOtherFileIntoTheCurrentOne() throws Exception {
        String other = url("/other.mp3");
        String shared = url("/shared.mp3");
        // other.json gets other cached and shared only READY; current.json then gets mine plus a
        // cached shared, so the merge sees one entry on each side and one in both.
        controller.setItemCached(other, true);
        controller.updateItemStatus(shared, CacheItem.CacheStatus.READY);
        host.send(service, save("other.json"));
        service.selectCache("current.json", false);
        host.settle();
        String mine = url("/mine.mp3");
        controller.updateItemStatus(mine, CacheItem.CacheStatus.READY);
        controller.setItemCached(shared, true);
        File otherFile = host.app.getFileStreamPath("other.json");

        // AudioCacheLoader is started directly with MERGE_AND_DELETE to fold other.json into the
        // current cache and then remove it.
        host.start(new Intent(host.app, AudioCacheLoader.class)
            .putExtra(EXTRA + "FILENAME", "other.json").putExtra(EXTRA + "MERGE_AND_DELETE", true));

        assertTrue(controller.isItemCached(other));
        assertTrue(controller.hasItem(mine));
        // In both maps, the cached item wins.
        assertTrue(controller.isItemCached(shared));
        assertFalse(otherFile.exists());
        assertEquals(otherFile.getAbsolutePath(), heard("DELETED").get(0).getStringExtra(EXTRA + "TO_PATH"));
        // After the merge the removed file is recorded as not found in the service's preferences,
        // and its in-memory copy is unregistered.
        assertTrue(host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_other.json", false));
        assertNull(AudioCacheService.getCache("other.json"));
    }

    @Test
    public void downloadForAnotherCacheFileUpdatesThatFile() {
        service.selectCache("first.json", false);
        host.settle();
        String url = url("/f.mp3");
        // The download starts while first.json is current; switching to second.json before settle
        // tests which file the finished download updates.
        service.onStartCommand(action("DOWNLOAD", url), 0, 100);
        service.selectCache("second.json", false);
        host.settle();

        assertEquals(url, heard("DOWNLOADED").get(0).getStringExtra(EXTRA + "FROM_URI"));
        // The download was still announced, but its item went into first.json, not into the
        // now-current second.json.
        assertFalse(controller.hasItem(url));

        // Dropping the in-memory first.json forces the reselect to read the file, which must now
        // hold the downloaded item.
        AudioCacheService.registerCache("first.json", null);
        service.selectCache("first.json", false);
        host.settle();
        assertTrue(controller.isItemCached(url));
    }

    @Test
    public void boundControllerReadsAndChangesTheCurrentItems() {
        String key = url("/g.mp3");
        // Size 300 and then progress 120 must both be stored on the item and announced as a
        // STATUS_CHANGE carrying the status name and the key.
        controller.setItemStatusWithProgress(key, 300, CacheItem.CacheStatus.DOWNLOADING);
        controller.setItemProgress(key, 120);
        host.settle();

        CacheItem item = controller.getCacheItem(key);
        assertEquals(300, item.size);
        assertEquals(120, item.progress);
        Intent change = heard("STATUS_CHANGE").get(0);
        assertEquals("DOWNLOADING", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals(key, change.getStringExtra(EXTRA + "FILE"));

        // The bound request must be accepted and, after settle, finish like a DOWNLOAD intent;
        // getItemFilename is expected to be the name part of getItemPath.
        assertTrue(controller.requestDownload(key));
        host.settle();
        assertTrue(controller.isItemCached(key));
        assertEquals(new File(controller.getItemPath(key)).getName(), controller.getItemFilename(key));
        assertFalse(controller.hasItem(url("/unknown.mp3")));
    }

    @Test
    public void aFullCacheDeletesItsLeastRecentlyUsedFile() {
        String used = url("/h.mp3");
        String unused = url("/i.mp3");
        host.send(service, action("DOWNLOAD", used));
        host.send(service, action("DOWNLOAD", unused));
        String path = controller.getItemPath(unused);
        // Reading a path counts as a use: reading unused first and used second leaves unused as
        // the least recently used of the two.
        controller.getItemPath(used);

        // With N = defaultCacheSize(), the 2 downloads plus N - 1 new items make N + 1 entries,
        // one over the limit; if N were 10 that is 11, so exactly one entry, the unused file, is
        // evicted.
        for (int i = 0; i < AudioCacheService.defaultCacheSize() - 1; i++)
            controller.updateItemStatus("item" + i, CacheItem.CacheStatus.READY);
        host.settle();

        assertTrue(controller.isItemCached(used));
        assertFalse(controller.hasItem(unused));
        assertFalse(new File(path).exists());
        assertEquals(unused, heard("DELETED").get(0).getStringExtra(EXTRA + "FROM_URI"));
    }
}
