/*
 * Loads the cache file named by the request's FILENAME extra on a worker thread. It registers the
 * resulting map with AudioCacheService under the same name, and reports the outcome as a local
 * broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.cymevo.DangdutGasentraPajampanganOffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the audio cache of the app file FILENAME, registers it under that name, and broadcasts
 * LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
	private static final String BROADCAST_PREFIX = "com.cymevo.DangdutGasentraPajampanganOffline.AudioCacheLoader.broadcast.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String name = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
		String result;
		try {
			AudioCacheService.registerCache(name, AudioCacheMap.load(this, name));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		// The request's extras are copied onto the broadcast so receivers can match it to their
		// request.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PREFIX + result).putExtras(intent));
	}
}
