/*
 * Drives AudioCacheService through AudioCacheTestBase with start, bind, commands and faked
 * broadcasts from the services it uses, then checks its own broadcasts, item states and files.
 * Each test starts a fresh service. await pumps the main looper so that broadcasts and started
 * services take effect before the asserts.
 */
package com.melnolia.harmonica.harmonicaringtones.harmonicaapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;

public class AudioCacheServiceTest
        extends AudioCacheTestBase
{
    /**
     * The .invalid domain never resolves, so no test reaches a real server.
     */
    private static final String URI = "http://example.invalid/tones/bell.mp3";

    @Test
    public void startMakesTheChannelAndRegistersTheReceivers() throws Exception
    {
        assertEquals(Service.START_NOT_STICKY, start());

        assertEquals("Audio downloads", app.getSystemService(NotificationManager.class)
                .getNotificationChannel("audio_cache").getName());

        // These faked broadcasts from the downloader and the updater check that START registered
        // the service's receivers: the await passes only once the service has answered with its
        // own DOWNLOADED broadcast.
        send(new Intent(PACKAGE + "FileDownloader.broadcast.DOWNLOADING")
                .putExtra(EXTRA + "FROM_URI", URI).putExtra(EXTRA + "AUDIO_CACHE_FILENAME", ""));
        send(new Intent(PACKAGE + "AudioCacheUpdater.broadcast.SAVED").putExtra(EXTRA + "KEY", URI));
        await(() -> broadcast("DOWNLOADED") != null);

        assertEquals(URI, broadcast("DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
        // The relayed DOWNLOADING broadcast also moved the item's status to DOWNLOADING.
        assertEquals(CacheItem.Status.DOWNLOADING, service.getItem(URI).status);
    }

    @Test
    public void boundClientUsesTheCache() throws Exception
    {
        start();
        AudioCacheApi api = bind();

        assertFalse(api.contains(URI));
        // These make two status changes, QUEUED then DOWNLOADING; the later setters keep
        // DOWNLOADING, so exactly two STATUS_CHANGE broadcasts are expected.
        api.setStatus(URI, CacheItem.Status.QUEUED);
        api.setProgress(URI, 40, CacheItem.Status.DOWNLOADING);
        // Without a status argument this changes only the progress, from 40 to 50.
        api.setProgress(URI, 50);
        api.setPinned(URI, true);
        // The path is set on the map directly, since AudioCacheApi has no path setter.
        service.cache.setPath(URI, service.cache.createPath(URI));

        CacheItem item = api.getItem(URI);
        assertTrue(api.contains(URI));
        assertTrue(api.isCached(URI));
        assertEquals(CacheItem.Status.DOWNLOADING, item.status);
        assertEquals(50, item.progress);
        assertEquals(new File(api.getDirectory(), "bell.mp3").getPath(), api.getPath(URI));
        assertEquals("bell.mp3", api.getFileName(URI));

        // Status broadcasts are recorded only as the main looper runs, hence the await.
        await(() -> statusChanges(URI).size() == 2);
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING"), statusChanges(URI));
    }

    /** Makes the uri a downloaded item whose file is at path. */
    private void downloaded(String uri, File path)
    {
        service.cache.setPath(uri, path.getPath());
        service.setPinned(uri, true);
        service.setStatus(uri, CacheItem.Status.DOWNLOADED);
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws Exception
    {
        start();
        File file = new File(app.getFilesDir(), "bell.mp3");
        assertTrue(file.createNewFile());
        downloaded(URI, file);

        command(action("DELETE", "FROM_URI", URI));
        await(() -> broadcast("DELETED") != null);

        assertFalse(file.exists());
        assertFalse(service.isCached(URI));
        assertEquals(CacheItem.Status.READY, service.getItem(URI).status);
        assertEquals(URI, broadcast("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), broadcast("DELETED").getStringExtra(EXTRA + "TO_PATH"));

        // A folder that is not empty cannot be deleted
        File folder = new File(app.getFilesDir(), "folder");
        assertTrue(new File(folder, "inside").mkdirs());
        downloaded("http://example.invalid/folder", folder);

        // delete still answers true here; the failure shows only as the ERROR broadcast awaited
        // next.
        assertTrue(bind().delete("http://example.invalid/folder"));
        await(() -> broadcast("ERROR") != null);

        assertEquals("Unable to delete file " + folder.getPath(),
                broadcast("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // A failed delete leaves the item pinned, and so still cached.
        assertTrue(service.isCached("http://example.invalid/folder"));

        // An empty uri is refused outright. An await whose condition is already true pumps the
        // looper once, so any stray broadcast would still be counted.
        int sent = broadcasts.size();
        assertFalse(bind().delete(""));
        await(() -> true);
        assertEquals(sent, broadcasts.size());
    }

    @Test
    public void fullMapDropsTheLeastRecentlyUsedUnpinnedItemAndItsFile() throws Exception
    {
        start();
        File pinnedFile = new File(app.getFilesDir(), "pinned.mp3");
        File file = new File(app.getFilesDir(), "old.mp3");
        assertTrue(pinnedFile.createNewFile() && file.createNewFile());
        downloaded("http://example.invalid/pinned.mp3", pinnedFile);
        service.cache.setPath("http://example.invalid/old.mp3", file.getPath());

        // With the pinned and old items, uris 2 to N add N - 1 more, N + 1 in all for N =
        // defaultCacheSize. The last one added therefore pushes out the least recently used
        // unpinned item, old.mp3, skipping the pinned one.
        for (int i = 2; i <= AudioCacheService.defaultCacheSize(); i++)
            service.setStatus("http://example.invalid/" + i, CacheItem.Status.QUEUED);
        await(() -> broadcast("DELETED") != null);

        assertFalse(file.exists());
        assertFalse(service.contains("http://example.invalid/old.mp3"));
        assertTrue(pinnedFile.exists());
        assertTrue(service.isCached("http://example.invalid/pinned.mp3"));
        // The dropped item is reported as DELETED with its uri and its path.
        assertArrayEquals(new String[] {"http://example.invalid/old.mp3", file.getPath()},
                new String[] {broadcast("DELETED").getStringExtra(EXTRA + "FROM_URI"),
                        broadcast("DELETED").getStringExtra(EXTRA + "TO_PATH")});
    }
}
