/*
 * One entry of AudioCacheMap. The map changes its fields in place while holding its lock and gives
 * out only copies through getItem. An empty path means the item has no file yet.
 */
package com.garmetro.orgentunggal;

import java.io.Serializable;

/**
 *  One item of the audio cache: its file's path, its cached flag, its status and its progress.
 */
public class CacheItem implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     *  The states of an item.
     */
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
     * AudioCacheMap tests path.length(), so the field is kept non-null by starting it as "".
     */
    String path = "";
    boolean cached;
    Status status = Status.READY;
    int progress;

    /**
     *  Returns an item with no path, not cached, READY and with no progress.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
    /**
     *  Returns a copy of this item.
     */
    CacheItem copy()
    {
        // A field-by-field copy is enough, because String and the enum are immutable and the copy
        // shares nothing that can change.
        CacheItem item = new CacheItem();
        item.path = path;
        item.cached = cached;
        item.status = status;
        item.progress = progress;
        return item;
    }
    public String getPath()
    {
        return path;
    }
    public boolean isCached()
    {
        return cached;
    }
    public Status getStatus()
    {
        return status;
    }
    public int getProgress()
    {
        return progress;
    }
}
