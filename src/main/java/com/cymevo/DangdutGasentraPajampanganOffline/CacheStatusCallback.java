/*
 * Lets an AudioCacheMap report each state change of a URL.
 */
package com.cymevo.DangdutGasentraPajampanganOffline;

public interface CacheStatusCallback {
	void onStateChanged(String url, CacheItem.CacheState state);
}
