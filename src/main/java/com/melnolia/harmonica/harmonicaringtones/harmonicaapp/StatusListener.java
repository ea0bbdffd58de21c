package com.melnolia.harmonica.harmonicaringtones.harmonicaapp;

/**
 * Told of each change of an item's status in an AudioCacheMap.
 */
public interface StatusListener
{
    /**
     * Called with the map's lock held, and only when the status actually changes.
     */
    void onStatusChanged(String uri, CacheItem.Status status);
}
