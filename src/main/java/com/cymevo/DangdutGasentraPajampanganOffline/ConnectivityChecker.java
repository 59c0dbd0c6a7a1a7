/*
 * Answers whether the active network is connected, using the context stored by setContext.
 */
package com.cymevo.DangdutGasentraPajampanganOffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network.
 */
final class ConnectivityChecker {
	private static Context context;

	static void setContext(Context c) {
		// Keeps the application context, which lives as long as the process, rather than the
		// caller's own context.
		context = c.getApplicationContext();
	}

	static boolean isConnected() {
		// Until setContext is called, this reports no connection.
		if (context == null) return false;
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}
}
