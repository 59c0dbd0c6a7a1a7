/*
 * Keeps one CacheItem per URL in a LinkedHashMap held in access order. Once the size passes the
 * capacity, the entry used longest ago is evicted, its cached file is deleted and deleteCallback
 * is told. Every access to items locks on the map itself. save and load convert the map to and
 * from a JSON array in a private app file.
 */
package com.cymevo.DangdutGasentraPajampanganOffline;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * The audio cache: the {@link CacheItem} of each tracked URL, up to a capacity beyond which the
 * entry used longest ago is dropped and its file deleted. It is kept in an app file as JSON.
 */
public class AudioCacheMap {

	public interface DeleteCallback {
		void onFileDeleted(String key, String file, boolean result);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	DeleteCallback deleteCallback;
	CacheStatusCallback statusCallback;

	private final LinkedHashMap<String, CacheItem> items;

	AudioCacheMap(final int capacity, DeleteCallback callback) {
		deleteCallback = callback;
		// In access order, get and put move a key to the end; containsKey and iteration do not.
		// Example: with capacity 2 holding a then b, inserting c gives size 3, so a is dropped and
		// its file is deleted if it is marked cached. With capacity 0, as in EMPTY, each new entry
		// is dropped at once.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				if (size() <= capacity) return false;
				File file = new File(eldest.getValue().filePath);
				if (eldest.getValue().cached && file.exists()) {
					boolean result = file.delete();
					if (deleteCallback != null)
						deleteCallback.onFileDeleted(eldest.getKey(), file.getPath(), result);
				}
				return true;
			}
		};
	}

	/**
	 * Callers hold the lock. A new item has CacheItem's defaults and may evict the oldest entry.
	 */
	private CacheItem item(String url) {
		CacheItem item = items.get(url);
		if (item == null) {
			item = new CacheItem();
			items.put(url, item);
		}
		return item;
	}

	synchronized boolean contains(String url) {
		return items.containsKey(url);
	}

	synchronized boolean isCached(String url) {
		CacheItem item = items.get(url);
		return item != null && item.cached;
	}

	synchronized CacheItem getCacheItem(String url) {
		CacheItem item = items.get(url);
		return item != null ? item : CacheItem.empty();
	}

	synchronized String getFilePath(String url) {
		CacheItem item = items.get(url);
		return item != null ? item.filePath : "";
	}

	String getDownloadPath(String url) {
		return getFilePath(url);
	}

	synchronized void setDownloadPath(String url, String path) {
		item(url).filePath = path;
	}

	synchronized void setFlag(String url, boolean cached) {
		item(url).cached = cached;
	}

	synchronized void setProgress(String url, int progress) {
		item(url).progress = progress;
	}

	void setState(String url, CacheItem.CacheState state) {
		synchronized (this) {
			item(url).state = state;
		}
		// The callback runs after the lock is released.
		if (statusCallback != null)
			statusCallback.onStateChanged(url, state);
	}

	void setProgressAndState(String url, int progress, CacheItem.CacheState state) {
		// These are two separately locked steps, so another thread may see the new progress with
		// the old state.
		setProgress(url, progress);
		setState(url, state);
	}

	/**
	 * @return the folder that downloads go to, in the device's shared music storage.
	 */
	String getDirectory() {
		File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
		return new File(music, "DangdutGasentraPajampanganOffline").getPath();
	}

	String createDownloadPath(String url) {
		String name = Uri.parse(url).getLastPathSegment();
		// Example: a URL ending in /audio/song.mp3 gives song.mp3 in the music folder. A URL with
		// no path segment uses the hex form of its hash code.
		return new File(getDirectory(), name != null ? name : Integer.toHexString(url.hashCode())).getPath();
	}

	/**
	 * Takes in the entries that only the other map holds.
	 */
	void mergeFrom(AudioCacheMap other) {
		Map<String, CacheItem> theirs;
		// The other map is copied under its own lock, then inserted under this one, so the two
		// locks are never held at once. Both maps then share the same CacheItem objects, and the
		// inserts may evict entries here.
		synchronized (other) {
			theirs = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
				if (!items.containsKey(entry.getKey()))
					items.put(entry.getKey(), entry.getValue());
			}
		}
	}

	void save(Context context, String name) throws IOException {
		JSONArray array = new JSONArray();
		try {
			// Only the JSON is built under the lock. progress is not written, so it reads back as
			// 0.
			synchronized (this) {
				for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
					CacheItem item = entry.getValue();
					array.put(new JSONObject()
							.put("url", entry.getKey())
							.put("path", item.filePath)
							.put("cached", item.cached)
							.put("state", item.state.name()));
				}
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
			out.write(array.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	static AudioCacheMap load(Context context, String name) throws IOException {
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
		try (InputStream in = context.openFileInput(name)) {
			// The \A delimiter makes next() return the whole text. An empty file makes next()
			// throw, and that is wrapped below like JSON errors and unknown state names. A missing
			// file's FileNotFoundException passes through unwrapped.
			JSONArray array = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				// Entries pass through item(), so beyond the default capacity only the later ones
				// stay, and the files of evicted cached entries are deleted.
				CacheItem item = map.item(object.getString("url"));
				item.filePath = object.getString("path");
				item.cached = object.getBoolean("cached");
				item.state = CacheItem.CacheState.valueOf(object.getString("state"));
			}
		} catch (JSONException | RuntimeException e) {
			throw new IOException(e);
		}
		return map;
	}
}
