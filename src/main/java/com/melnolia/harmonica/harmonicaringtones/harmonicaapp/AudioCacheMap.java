package com.melnolia.harmonica.harmonicaringtones.harmonicaapp;

import android.net.Uri;
import android.os.Environment;
import android.util.AtomicFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map of audio uris to their CacheItems, holding at most the size it is made with: past that, the
 * least recently used unpinned item is dropped and its file deleted. It also reads and writes the
 * cache file format, a JSON array of items from the least to the most recently used, for
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater; its methods may be called from their
 * worker threads.
 */
public class AudioCacheMap
{
    /**
     * Told when put drops an item past the size; deleted is true also when the file was already
     * gone.
     */
    public interface RemovalListener
    {
        void onRemoved(String uri, String path, boolean deleted);
    }

    /**
     * Stands for no map yet.
     */
    public static final AudioCacheMap PLACEHOLDER = new AudioCacheMap(0, null);

    /**
     * Checked only after an add, so the map holds maxSize + 1 for a moment, and stays above
     * maxSize while every other item is pinned.
     */
    private final int maxSize;
    // In access order: iteration starts at the least recently used item
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    /**
     * Both listeners are called with this map's lock held, on whichever thread changed the map.
     */
    RemovalListener removalListener;
    StatusListener statusListener;

    public AudioCacheMap(int maxSize, RemovalListener removalListener)
    {
        this.maxSize = maxSize;
        this.removalListener = removalListener;
    }

    /**
     * containsKey does not count as a use; the readers below go through get, which moves the uri
     * to most recently used.
     */
    public synchronized boolean containsKey(String uri)
    {
        return items.containsKey(uri);
    }

    /**
     * Returns a copy, so callers cannot change the map through it; an unknown uri gives a fresh
     * empty item and is not added.
     */
    public synchronized CacheItem getItem(String uri)
    {
        CacheItem item = items.get(uri);
        return item != null ? item.copy() : CacheItem.empty();
    }

    /**
     * An item is cached while it is pinned: a download pins it and a delete unpins it.
     */
    public synchronized boolean isCached(String uri)
    {
        CacheItem item = items.get(uri);
        return item != null && item.pinned;
    }

    public synchronized String getPath(String uri)
    {
        CacheItem item = items.get(uri);
        return item != null ? item.path : "";
    }

    public synchronized String getFileName(String uri)
    {
        return new File(getPath(uri)).getName();
    }

    /**
     * The shared Ringtones folder, which downloads go to.
     */
    public String getDirectory()
    {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES)
                .getAbsolutePath();
    }

    /**
     * Where the uri's file goes: getDirectory(), under the uri's last path segment.
     */
    public String createPath(String uri)
    {
        return new File(getDirectory(), Uri.parse(uri).getLastPathSegment()).getAbsolutePath();
    }

    public synchronized void setStatus(String uri, CacheItem.Status status)
    {
        // Every setter adds a missing uri as a fresh item, which can push the map past its size
        // and drop another item.
        CacheItem item = item(uri);
        // The listener hears only real changes; setting the same status again is silent.
        if (item.status != status)
        {
            item.status = status;
            if (statusListener != null)
                statusListener.onStatusChanged(uri, status);
        }
    }

    public synchronized void setPinned(String uri, boolean pinned)
    {
        item(uri).pinned = pinned;
    }

    public synchronized void setPath(String uri, String path)
    {
        item(uri).path = path;
    }

    public synchronized void setProgress(String uri, int progress)
    {
        item(uri).progress = progress;
    }

    public synchronized void setProgress(String uri, int progress, CacheItem.Status status)
    {
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    /**
     * Takes over the items of other that this map lacks, and those other holds downloaded when
     * this one does not.
     */
    public synchronized void mergeFrom(AudioCacheMap other)
    {
        // Holds both locks, this map's first, while copying.
        synchronized (other)
        {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
            {
                CacheItem item = items.get(entry.getKey());
                CacheItem otherItem = entry.getValue();

                // An item in both maps keeps this map's copy unless only other's is DOWNLOADED:
                // this READY and other DOWNLOADED takes other's, both DOWNLOADED keeps this one.
                if (item == null || (otherItem.status == CacheItem.Status.DOWNLOADED &&
                        item.status != CacheItem.Status.DOWNLOADED))
                {
                    // Copied, so the two maps never share a CacheItem; put may drop an older item,
                    // never this one.
                    put(entry.getKey(), otherItem.copy());
                }
            }
        }
    }

    synchronized void writeTo(File file) throws IOException
    {
        // Iterating does not count as a use, so the file lists items from least to most recently
        // used; readFrom puts them back in that order, restoring the recency.
        JSONArray array = new JSONArray();
        try
        {
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("uri", entry.getKey())
                        .put("path", item.path)
                        .put("status", item.status.name())
                        .put("pinned", item.pinned)
                        .put("progress", item.progress));
            }
        }
        catch (JSONException ex)
        {
            throw new IOException(ex);
        }

        // AtomicFile writes a new file and swaps it in at finishWrite, so a failed write leaves
        // the previous file whole.
        AtomicFile atomicFile = new AtomicFile(file);
        FileOutputStream out = atomicFile.startWrite();
        try
        {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
            atomicFile.finishWrite(out);
        }
        catch (IOException ex)
        {
            atomicFile.failWrite(out);
            throw ex;
        }
    }

    /**
     * Adds the items of the file; FileNotFoundException tells that there is none.
     */
    synchronized void readFrom(File file) throws IOException
    {
        // readFully throws FileNotFoundException when the file is absent, which callers take as no
        // cache yet.
        String text = new String(new AtomicFile(file).readFully(), StandardCharsets.UTF_8);
        try
        {
            // Items are added one by one, so a bad entry throws after the earlier ones are already
            // in the map.
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); i++)
            {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.path = object.getString("path");
                // valueOf throws IllegalArgumentException for an unknown status name, turned into
                // an IOException below.
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                item.pinned = object.getBoolean("pinned");
                item.progress = object.getInt("progress");
                put(object.getString("uri"), item);
            }
        }
        catch (JSONException | IllegalArgumentException ex)
        {
            throw new IOException(ex);
        }
    }

    /**
     * Creates and adds a missing item; callers hold the lock.
     */
    private CacheItem item(String uri)
    {
        CacheItem item = items.get(uri);
        if (item == null)
        {
            item = new CacheItem();
            put(uri, item);
        }
        return item;
    }

    /**
     * Adds the item, then past the size drops the least recently used unpinned item other than it,
     * deleting its file.
     */
    private void put(String uri, CacheItem item)
    {
        // Putting a uri already present replaces its item and counts as a use.
        items.put(uri, item);
        if (items.size() <= maxSize)
            return;

        String eldest = null;
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            // Skips the uri just put, so the new item is never the one dropped, even when it is
            // the only unpinned one.
            if (!entry.getValue().pinned && !entry.getKey().equals(uri))
            {
                eldest = entry.getKey();
                break;
            }
        }

        if (eldest != null)
        {
            // At most one item goes per put.
            String path = items.remove(eldest).path;
            File file = new File(path);
            // A file already gone counts as deleted; deleted is false only when an existing file
            // could not be removed.
            boolean deleted = !file.exists() || file.delete();

            if (removalListener != null)
                removalListener.onRemoved(eldest, path, deleted);
        }
    }
}
