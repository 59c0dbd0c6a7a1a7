/*
 * Runs as a foreground worker service that writes a registered cache map to the app file named by
 * FILENAME, then broadcasts SAVED or ERROR with the request's extras. createNotification supplies
 * the notification that both this service and AudioCacheUpdater show while they write.
 */
package com.cymevo.DangdutGasentraPajampanganOffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the audio cache registered under FILENAME to that app file, and broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
	private static final String BROADCAST_PREFIX = "com.cymevo.DangdutGasentraPajampanganOffline.AudioCacheSaver.broadcast.";
	static final String EXTRA_FILENAME = "com.cymevo.DangdutGasentraPajampanganOffline.extra.FILENAME";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The service goes to the foreground before any work, so the notification stays up for the
		// whole write; stopForeground(true) below removes it on every path.
		startForeground(R.id.audio_cache_notification, createNotification(this));
		String name = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap cache = AudioCacheService.findCache(name);
		String result = "ERROR";
		// When no map is registered under that name, nothing is written and the result stays
		// ERROR.
		if (cache != null) {
			try {
				cache.save(this, name);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		stopForeground(true);
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PREFIX + result).putExtras(intent));
	}

	/**
	 * @return the notification that the cache's file services show while they work.
	 */
	static Notification createNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.app_name))
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.build();
	}
}
