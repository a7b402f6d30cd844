/*
 * Checks two rules of AudioCacheMap without Android: eviction of the least recently used item past
 * maxSize, with the file of a cached item deleted, and merge letting the other map's item replace
 * one with the same key.
 */
package com.garmetro.orgentunggal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 *  The rules of the cache map itself.
 */
public class AudioCacheMapTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void leastRecentlyUsedItemIsDroppedPastMaxSizeWithItsFileDeleted() throws Exception
    {
        final List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + path + " " + success));
        File file = folder.newFile("a.mp3");
        map.setPath("a", file.getPath());
        map.setCached("a", true);
        map.setPath("b", "");
        // Touching "a" leaves the order as b, a. Adding "c" then drops "b", which is not cached,
        // so nothing is deleted. Adding "d" drops "a", which is cached with a path, so its file is
        // deleted and the listener is told. hasItem does not change the order.
        map.getItem("a");

        map.setPath("c", "");
        assertFalse(map.hasItem("b"));
        assertTrue(deleted.isEmpty());

        map.setPath("d", "");
        assertFalse(map.hasItem("a"));
        assertFalse(file.exists());
        assertEquals(List.of("a " + file.getPath() + " true"), deleted);
    }
    @Test
    public void mergeLetsTheOtherMapsItemWin()
    {
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setPath("shared", "mine");
        map.setPath("own", "own");
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setPath("shared", "theirs");
        other.setCached("shared", true);

        // "shared" takes the other map's path and cached flag, and "own", which the other map
        // lacks, stays as it was.
        map.merge(other);

        assertEquals("theirs", map.getPath("shared"));
        assertTrue(map.isCached("shared"));
        assertEquals("own", map.getPath("own"));
    }
}
