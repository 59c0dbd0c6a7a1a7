package com.cymevo.DangdutGasentraPajampanganOffline;

/**
 * One URL tracked by the {@link AudioCacheMap}: the path of its file, whether that file is in the
 * cache, the download's progress and its state.
 */
public class CacheItem {

	public enum CacheState {
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	String filePath = "";
	boolean cached;
	int progress;
	CacheState state = CacheState.READY;

	/**
	 * @return the item of a URL that is not tracked.
	 */
	static CacheItem empty() {
		return new CacheItem();
	}
}
