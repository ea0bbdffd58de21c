/*
 * Tests saving the service's audio cache map to named files in the app's file storage and loading
 * it back. They drive the service through SAVE_CACHE and LOAD_CACHE commands, selectCache calls on
 * a bound client, the AudioCacheLoader service with MERGE_AND_DELETE, and destroying the service.
 * Each test starts the service and changes items. It then waits on broadcasts or files and checks
 * the result against the service's state or against a map read back from the file.
 */
package com.melnolia.harmonica.harmonicaringtones.harmonicaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class CacheFileTest
        extends AudioCacheTestBase
{
    private static final String URI = "http://example.invalid/tones/bell.mp3";

    /** Reads the app's cache file of that name. */
    private AudioCacheMap read(String filename) throws Exception
    {
        // The capacity and the null second argument matter only for this check; getFileStreamPath
        // is where the assertions expect the service's cache files to be.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        map.readFrom(app.getFileStreamPath(filename));
        return map;
    }

    /** Selects the cache file, which does not exist yet, as a bound client. */
    private void select(String filename) throws Exception
    {
        bind().selectCache(filename, false);
        // Selecting a file that does not exist yet ends in an ERROR broadcast, so waiting for it
        // means the selection is done before the test changes items.
        await(() -> broadcast("ERROR") != null);
        // Clearing drops that ERROR broadcast, so later broadcast lookups only see what the test
        // itself caused.
        broadcasts.clear();
    }

    @Test
    public void saveCacheWritesTheNamedOrCurrentFileWhenAsked() throws Exception
    {
        start();
        select("current");
        service.setStatus(URI, CacheItem.Status.QUEUED);

        // With FILENAME given, the map is written to "named" even though "current" is selected,
        // and the SAVED broadcast reports that name.
        command(action("SAVE_CACHE", "FILENAME", "named"));
        await(() -> broadcast("SAVED") != null);
        assertEquals("named", broadcast("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheItem.Status.QUEUED, read("named").getItem(URI).status);

        service.setStatus(URI, CacheItem.Status.ERROR);
        command(action("SAVE_CACHE"));
        // Broadcasts were not cleared, so the earlier SAVED broadcast for "named" may still be
        // found; the wait is for one that names "current".
        await(() -> "current".equals(broadcast("SAVED").getStringExtra(EXTRA + "FILENAME")));
        assertEquals(CacheItem.Status.ERROR, read("current").getItem(URI).status);

        // Nothing changed since the save just above, so ONLY_IF_CHANGED must write no file.
        command(action("SAVE_CACHE", "FILENAME", "unchanged").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        await(() -> true);
        assertFalse(app.getFileStreamPath("unchanged").exists());
    }

    @Test
    public void loadCacheBringsTheSavedItemsBack() throws Exception
    {
        start();
        select("tones");
        service.cache.setPath(URI, "/ringtones/bell.mp3");
        service.setPinned(URI, true);
        service.setStatus(URI, CacheItem.Status.DOWNLOADED);
        command(action("SAVE_CACHE"));
        await(() -> broadcast("SAVED") != null);
        AudioCacheService.registerMap("tones", null); // as in a new process

        // With no FILENAME, the current file "tones" is loaded, as the LOADED extra shows.
        command(action("LOAD_CACHE"));
        await(() -> broadcast("LOADED") != null);

        assertEquals("tones", broadcast("LOADED").getStringExtra(EXTRA + "FILENAME"));
        AudioCacheMap loaded = AudioCacheService.getMap("tones");
        // The loaded map is both registered under the file name and installed as the service's
        // cache.
        assertSame(service.cache, loaded);
        assertEquals("/ringtones/bell.mp3", loaded.getPath(URI));
        assertTrue(loaded.isCached(URI));
        assertEquals(CacheItem.Status.DOWNLOADED, loaded.getItem(URI).status);
    }

    @Test
    public void selectCacheLoadsTheFileAndMergesItemsSetMeanwhile() throws Exception
    {
        start();
        service.setStatus(URI, CacheItem.Status.DOWNLOADED);
        command(action("SAVE_CACHE", "FILENAME", "picked"));
        await(() -> broadcast("SAVED") != null);
        // Clearing the registered map forces selectCache to read the file.
        AudioCacheService.registerMap("picked", null);

        AudioCacheService api = bind();
        api.selectCache("picked", false);
        // This item is set after selecting but before LOADED arrives; the test expects it to
        // survive the load alongside the file's DOWNLOADED item.
        api.setStatus("http://example.invalid/new.mp3", CacheItem.Status.QUEUED);
        await(() -> broadcast("LOADED") != null);

        assertSame(AudioCacheService.getMap("picked"), api.cache);
        assertEquals("picked", api.currentFile);
        assertEquals(CacheItem.Status.DOWNLOADED, api.getItem(URI).status);
        assertTrue(api.contains("http://example.invalid/new.mp3"));
    }

    @Test
    public void mergeAndDeleteJoinsAnotherFileToTheCurrentCache() throws Exception
    {
        start();
        service.setStatus(URI, CacheItem.Status.DOWNLOADED);
        // The side file has URI as QUEUED, while the service has it as DOWNLOADED. After the merge
        // the service's DOWNLOADED is expected to win, and the file's other key is added.
        AudioCacheMap extra = new AudioCacheMap(10, null);
        extra.setStatus(URI, CacheItem.Status.QUEUED);
        extra.setStatus("http://example.invalid/extra.mp3", CacheItem.Status.DOWNLOADED);
        extra.writeTo(app.getFileStreamPath("extra"));

        // "gone" has no file, so it exercises the loader's handling of a missing file when
        // merging.
        for (String filename : new String[] {"extra", "gone"})
        {
            app.startService(new Intent(app, AudioCacheLoader.class)
                    .putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MERGE_AND_DELETE", true));
        }
        // The wait ends only when both are done: "extra" deleted after its merge, and a notfound_
        // preference recorded for "gone".
        await(() -> !app.getFileStreamPath("extra").exists() &&
                app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).contains("notfound_gone"));

        assertEquals("extra", broadcast("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(URI).status);
        assertTrue(service.contains("http://example.invalid/extra.mp3"));
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                .getBoolean("notfound_extra", false));
        // A missing file under MERGE_AND_DELETE gives no ERROR broadcast, unlike selecting a
        // missing file.
        assertNull(broadcast("ERROR"));
    }

    @Test
    public void loadAskedForDuringASaveWaitsForIt() throws Exception
    {
        start();
        service.setStatus(URI, CacheItem.Status.QUEUED);
        command(action("SAVE_CACHE", "FILENAME", "busy"));
        command(action("LOAD_CACHE", "FILENAME", "busy"));
        // A load of the file being saved is held back, so only the saver has been started at this
        // point.
        assertEquals(1, shadowOf(app).getAllStartedServices().size());

        await(() -> started.size() == 2);
        // Started intents are compared by component class to check that the saver ran before the
        // loader.
        List<Class<?>> order = Arrays.asList(Class.forName(started.get(0).getComponent().getClassName()),
                Class.forName(started.get(1).getComponent().getClassName()));
        assertEquals(Arrays.asList(AudioCacheSaver.class, AudioCacheLoader.class), order);
    }

    @Test
    public void destroySavesUnsavedChanges() throws Exception
    {
        start();
        select("kept");
        service.setStatus(URI, CacheItem.Status.QUEUED);

        // The QUEUED change made after selecting "kept" was never saved; destroying the service
        // must write it to that file.
        controller.destroy();
        await(() -> app.getFileStreamPath("kept").exists());

        assertTrue(read("kept").containsKey(URI));
    }
}
