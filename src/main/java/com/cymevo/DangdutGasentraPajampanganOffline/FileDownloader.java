/*
 * Handles each request in turn on the worker thread. It connects to FROM_URI, rejects error
 * statuses and listed content types, streams the body into a .part file beside TO_PATH, and
 * renames that file into place only once it is complete. Every outcome is a local broadcast
 * carrying the request's extras, so receivers can match it to their request.
 */
package com.cymevo.DangdutGasentraPajampanganOffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, replacing what is there, and broadcasts DOWNLOADING,
 * PROGRESS and DOWNLOADED, or ERROR with ERROR_MESSAGE; each broadcast carries the request's extras.
 */
public class FileDownloader extends IntentService {
	private static final String BROADCAST_PREFIX = "com.cymevo.DangdutGasentraPajampanganOffline.FileDownloader.broadcast.";
	private static final String EXTRA_PREFIX = "com.cymevo.DangdutGasentraPajampanganOffline.extra.";

	private LocalBroadcastManager broadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent request) {
		String url = request.getStringExtra(EXTRA_PREFIX + "FROM_URI");
		File file = new File(request.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
		File partFile = new File(file.getPath() + ".part");
		// This is sent before connecting, so receivers see DOWNLOADING even for requests that then
		// fail.
		broadcastManager.sendBroadcast(new Intent(BROADCAST_PREFIX + "DOWNLOADING").putExtras(request));
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			String accept = request.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			// Any status of 400 or above becomes an error whose message names the code and the
			// URL.
			if (code >= HttpURLConnection.HTTP_BAD_REQUEST)
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
			String contentType = connection.getContentType();
			List<String> unacceptable = request.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
			// Only the media type is compared, lowercased and without parameters: "Audio/MPEG;
			// charset=x" is checked as "audio/mpeg", so the listed types must be lowercase.
			if (contentType != null && unacceptable != null
					&& unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.ROOT)))
				throw new IOException("Unacceptable content type " + contentType + ": " + url);

			// getContentLength gives -1 when the length is unknown, and that -1 is sent as
			// TOTAL_BYTES.
			long totalBytes = connection.getContentLength();
			long progressBytes = 0;
			// TO_PATH must have a parent folder. If the folder cannot be made, opening the part
			// file fails and the request ends in ERROR.
			file.getParentFile().mkdirs();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
				byte[] buffer = new byte[64 * 1024];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					progressBytes += count;
					// One PROGRESS broadcast is sent per read, each covering at most 64 KiB, with
					// the running byte count.
					broadcastManager.sendBroadcast(new Intent(BROADCAST_PREFIX + "PROGRESS").putExtras(request)
							.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", progressBytes)
							.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", totalBytes));
				}
			}
			if (!partFile.renameTo(file))
				throw new IOException("Unable to write " + file);
			broadcastManager.sendBroadcast(new Intent(BROADCAST_PREFIX + "DOWNLOADED").putExtras(request));
		} catch (IOException e) {
			// This removes any partial download; a file already at TO_PATH is left as it was.
			partFile.delete();
			broadcastManager.sendBroadcast(new Intent(BROADCAST_PREFIX + "ERROR").putExtras(request)
					.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", e.getMessage()));
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}
}
