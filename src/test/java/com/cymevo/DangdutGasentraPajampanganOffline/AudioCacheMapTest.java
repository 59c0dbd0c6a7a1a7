/*
 * Checks two rules of AudioCacheMap. When an entry goes past capacity, the entry read longest ago
 * is dropped, its file is deleted and the deletion is reported to the listener. When maps merge,
 * the map keeps its own entries and adds only the keys that the other map alone holds.
 */
package com.cymevo.DangdutGasentraPajampanganOffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void beyondCapacityEntryUsedLongestAgoIsDroppedWithItsFile() throws Exception {
		List<String> deleted = new ArrayList<>();
		// Capacity 2, with a listener that records each dropped key with its delete result, so the
		// third key forces exactly one drop.
		AudioCacheMap map = new AudioCacheMap(2, (key, file, result) -> deleted.add(key + " " + result));
		File a = folder.newFile("a.mp3");
		File b = folder.newFile("b.mp3");
		map.setDownloadPath("a", a.getPath());
		map.setFlag("a", true);
		map.setDownloadPath("b", b.getPath());
		map.setFlag("b", true);
		// Reading a's path makes a the more recently used entry, so b becomes the eldest even
		// though it was written after a.
		map.getFilePath("a");

		// c is the third entry over a capacity of two, so b is dropped, its file is deleted and
		// the listener records "b true".
		map.setState("c", CacheItem.CacheState.QUEUED);
		assertTrue(map.contains("a"));
		assertFalse(map.contains("b"));
		assertFalse(b.exists());
		assertTrue(a.exists());
		assertEquals(Arrays.asList("b true"), deleted);
	}

	@Test
	public void mergeTakesOnlyEntriesThatTheOtherMapAloneHolds() {
		AudioCacheMap map = new AudioCacheMap(10, null);
		map.setDownloadPath("shared", "/mine.mp3");
		AudioCacheMap other = new AudioCacheMap(10, null);
		other.setDownloadPath("shared", "/theirs.mp3");
		other.setDownloadPath("only", "/only.mp3");
		other.setFlag("only", true);

		map.mergeFrom(other);
		assertEquals("/mine.mp3", map.getFilePath("shared"));
		assertEquals("/only.mp3", map.getFilePath("only"));
		assertTrue(map.isCached("only"));
	}
}
