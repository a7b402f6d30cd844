/*
 * Callback run by AudioCacheMap.setStatus while the map's lock is held.
 */
package com.garmetro.orgentunggal;

/**
 *  Told when the status of a cache item is set.
 */
public interface StatusListener
{
    void onStatusChanged(String key, CacheItem.Status status);
}
