/*
 * Handles SET_DOWNLOADED requests on a foreground worker thread. It takes the cache map registered
 * under AUDIO_CACHE_FILENAME, or else loads that app file, or starts an empty map when no file
 * exists. It then marks KEY as downloaded at PATH, writes the map back, and broadcasts SAVED or
 * ERROR with the request's extras.
 */
package com.cymevo.DangdutGasentraPajampanganOffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the audio cache file that it was started for (SET_DOWNLOADED),
 * when that file is no longer the service's current one, and broadcasts SAVED or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String ACTION_SET_DOWNLOADED = "com.cymevo.DangdutGasentraPajampanganOffline.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String BROADCAST_PREFIX = "com.cymevo.DangdutGasentraPajampanganOffline.AudioCacheUpdater.broadcast.";
	private static final String EXTRA_PREFIX = "com.cymevo.DangdutGasentraPajampanganOffline.extra.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any other action is ignored, with no notification and no broadcast.
		if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
		startForeground(R.id.audio_cache_notification, AudioCacheSaver.createNotification(this));
		String name = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
		String result = "SAVED";
		try {
			AudioCacheMap cache = AudioCacheService.findCache(name);
			if (cache == null) {
				try {
					cache = AudioCacheMap.load(this, name);
				} catch (FileNotFoundException e) {
					// Only a missing file falls back to an empty map. A file that exists but
					// cannot be parsed ends in ERROR and is not overwritten.
					cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
				}
			}
			cache.setDownloadPath(key, intent.getStringExtra(EXTRA_PREFIX + "PATH"));
			cache.setFlag(key, true);
			// On a registered map this also reaches its statusCallback, if one is set.
			cache.setState(key, CacheItem.CacheState.DOWNLOADED);
			cache.save(this, name);
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		stopForeground(true);
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PREFIX + result).putExtras(intent));
	}
}
