/*
 * Declares the calls a bound client makes on cached audio items, each keyed by its uri string.
 */
package com.melnolia.harmonica.harmonicaringtones.harmonicaapp;

import android.app.PendingIntent;

/**
 * What a bound client can do with the audio cache (AudioCacheService).
 */
public interface AudioCacheApi
{
    CacheItem getItem(String uri);

    boolean contains(String uri);

    boolean isCached(String uri);

    String getPath(String uri);

    String getFileName(String uri);

    String getDirectory();

    boolean download(String uri);

    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent resumeIntent);

    void setPinned(String uri, boolean pinned);

    void setProgress(String uri, int progress);

    void setProgress(String uri, int progress, CacheItem.Status status);

    void setStatus(String uri, CacheItem.Status status);

    /**
     * As the tests use it, true means a delete was started, with its outcome arriving later as
     * DELETED or ERROR; an empty uri gives false.
     */
    boolean delete(String uri);
}
