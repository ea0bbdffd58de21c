package com.melnolia.harmonica.harmonicaringtones.harmonicaapp;

/**
 * One entry of an AudioCacheMap: where the uri's file is, its status, whether it is pinned and its
 * download progress.
 */
public final class CacheItem
{
    public enum Status
    {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    /**
     * These defaults are what getItem gives for an unknown uri: no path, READY, unpinned, progress
     * 0.
     */
    public String path = "";
    public Status status = Status.READY;
    public boolean pinned;
    public int progress;

    /**
     * The item for a uri that is not in the map.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }

    /**
     * All fields are strings, enums or primitives, so the copy shares nothing that can change.
     */
    CacheItem copy()
    {
        CacheItem item = new CacheItem();
        item.path = path;
        item.status = status;
        item.pinned = pinned;
        item.progress = progress;
        return item;
    }
}
