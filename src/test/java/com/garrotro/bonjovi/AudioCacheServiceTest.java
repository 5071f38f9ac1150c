/*
 * Drives AudioCacheService as the app does, by starting it with action intents and by calling the
 * instance that Device hands out. After each send, Device.settle runs the service's worker, tasks
 * and main looper until nothing is left, so assertions see finished work. Tests check the file
 * written to the cache folder, the item's CacheItemStatus and the broadcasts Robolectric recorded.
 * setUp gives each test a new Device, and tearDown restores the static caching switch that one
 * test turns off.
 */
package com.garrotro.bonjovi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The cache service driven through its intents and binder, against the local stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This URL serves the same bytes as StandIn.media("remote-one.mp3"), which the first test
     * compares by length.
     */
    private final String remote = StandIn.base() + "/audio/remote-one.mp3";
    private Device device;
    private AudioCacheService cache;

    @Before
    public void setUp() {
        device = new Device();
        // Device keeps one instance per service class and delivers started intents to it, so
        // direct calls on cache and sent intents act on the same state.
        cache = device.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // cachingEnabled is static and outlives the test, so leaving it false would make later
        // tests refuse to download.
        CachePreferences.cachingEnabled = true;
    }

    /**
     * EXTRA_FROM_URI carries the URL for both the download and the delete action; settle() returns
     * only once the app is quiet, or fails after 200 rounds.
     */
    private void send(String action, String fileUri) {
        app.startService(new Intent(action, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, fileUri));
        device.settle();
    }

    /**
     * The last match wins, so an earlier broadcast of the same action in the test does not hide
     * the newest one; null means none was sent, and callers that read an extra from it then fail.
     */
    private Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (action.equals(intent.getAction()))
                found = intent;
        return found;
    }

    @Test
    public void downloadLandsInTheCacheFolderAndMarksTheItemCached() throws Exception {
        send(AudioCacheService.ACTION_DOWNLOAD, remote);
        // getFilePath names where the download must land; its parent must be the cache folder and
        // its length the source's length.
        File file = new File(cache.getFilePath(remote));
        assertEquals(cache.getCacheDirPath(), file.getParent());
        assertEquals(StandIn.media("remote-one.mp3").length(), file.length());
        assertTrue(cache.isCached(remote));
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, cache.getStatus(remote));
        assertEquals(remote, lastBroadcast(AudioCacheService.BROADCAST_DOWNLOADED)
                .getStringExtra(AudioCacheService.EXTRA_FROM_URI));
    }

    @Test
    public void aCachedUrlAnswersAlreadyInCache() {
        send(AudioCacheService.ACTION_DOWNLOAD, remote);
        // Drops any starts still recorded, so the second settle delivers only the repeat request.
        shadowOf(app).clearStartedServices();
        send(AudioCacheService.ACTION_DOWNLOAD, remote);
        Intent already = lastBroadcast(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        assertEquals(cache.getFilePath(remote), already.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // A second request for a cached URL leaves the item READY, not DOWNLOADED, and reports its
        // path in EXTRA_TO_PATH.
        assertEquals(CacheItem.CacheItemStatus.READY, cache.getStatus(remote));
    }

    @Test
    public void cachingDisabledRefusesToDownload() {
        CachePreferences.cachingEnabled = false;
        // download(remote, false, false) returns false at once when caching is off, and nothing is
        // added to the cache map.
        assertFalse(cache.download(remote, false, false));
        device.settle();
        assertFalse(cache.contains(remote));
        assertNull(lastBroadcast("com.garrotro.bonjovi.FileDownloader.broadcast.DOWNLOADING"));
    }

    @Test
    public void deletingACachedFileRemovesItAndTellsSo() {
        send(AudioCacheService.ACTION_DOWNLOAD, remote);
        File file = new File(cache.getFilePath(remote));
        send(AudioCacheService.ACTION_DELETE, remote);
        assertFalse(file.exists());
        assertFalse(cache.isCached(remote));
        assertEquals(remote, lastBroadcast(AudioCacheService.BROADCAST_DELETED)
                .getStringExtra(AudioCacheService.EXTRA_FROM_URI));
    }

    @Test
    public void aTextPageIsRefused() {
        // The server's root page is text/html, so the service sets ERROR and names that type in
        // the message, with the URL in EXTRA_FILE.
        String page = StandIn.base() + "/";
        send(AudioCacheService.ACTION_DOWNLOAD, page);
        assertEquals(CacheItem.CacheItemStatus.ERROR, cache.getStatus(page));
        assertFalse(cache.isCached(page));
        Intent error = lastBroadcast(AudioCacheService.BROADCAST_ERROR);
        assertTrue(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertEquals(page, error.getStringExtra(AudioCacheService.EXTRA_FILE));
    }

    @Test
    public void queueFileSavesTheLoadedMapBeforeLoadingAnother() throws Exception {
        // Loads first.dat as the current map; the download is then recorded in it, and queueing
        // second.dat must save first.dat before replacing the map.
        cache.queueFile("first.dat");
        device.settle();
        send(AudioCacheService.ACTION_DOWNLOAD, remote);
        cache.queueFile("second.dat");
        device.settle();
        String saved = new String(Files.readAllBytes(new File(app.getFilesDir(), "first.dat").toPath()), "UTF-8");
        // The saved JSON still knows the URL as cached, while the newly loaded map from second.dat
        // does not.
        assertTrue(AudioCacheMap.fromJson(saved).isCached(remote));
        assertFalse(cache.contains(remote));
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        int savedAt = broadcasts.indexOf(lastBroadcast(AudioCacheService.BROADCAST_SAVED));
        int loadedAt = broadcasts.indexOf(lastBroadcast(AudioCacheService.BROADCAST_LOADED));
        // savedAt >= 0 proves a SAVED broadcast was sent at all, since indexOf gives -1 for a
        // null; it must also come before the last LOADED one.
        assertTrue(savedAt >= 0 && savedAt < loadedAt);
        assertEquals("second.dat", broadcasts.get(loadedAt).getStringExtra(AudioCacheService.EXTRA_FILENAME));
    }
}
