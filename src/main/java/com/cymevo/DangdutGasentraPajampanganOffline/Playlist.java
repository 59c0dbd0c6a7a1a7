/*
 * Holds an immutable playlist, its metadata and its entries, produced by two mutable helpers.
 * PlaylistStore reads and writes it as indented JSON in a private app file, and PlaylistBuilder
 * collects entries from parallel arrays. Both helpers keep a volatile state that another thread
 * can set to CANCELLED. Their entry loops check it on each step and stop early, leaving a partial
 * entry list.
 */
package com.cymevo.DangdutGasentraPajampanganOffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

/**
 * A playlist of the app's audio: its description and its entries. It is kept in an app file as JSON
 * by {@link PlaylistStore}, and made anew from resources by {@link PlaylistBuilder}.
 */
public class Playlist {
	final String id;
	final String folder;
	final long timestamp;
	final String description;
	final String name;
	final String kind;
	final List<Entry> entries;

	/**
	 * Takes the store's fields as they are at the time of the call; context is not read.
	 */
	Playlist(PlaylistStore store, Context context) {
		this(store.id, store.folder, store.timestamp, store.description, store.name, store.kind, store.entries);
	}

	private Playlist(String id, String folder, long timestamp, String description, String name, String kind, List<Entry> entries) {
		this.id = id;
		this.folder = folder;
		this.timestamp = timestamp;
		this.description = description;
		this.name = name;
		this.kind = kind;
		// The list is copied and wrapped, so later additions to the store's or builder's list do
		// not reach the playlist.
		this.entries = Collections.unmodifiableList(new ArrayList<>(entries));
	}

	static final class Entry {
		final String file;
		final String title;
		final String description;
		final String trackType;

		Entry(String file, String title, String description, String trackType) {
			this.file = file;
			this.title = title;
			this.description = description;
			this.trackType = trackType;
		}
	}

	static class PlaylistStore {
		enum StoreState {
			LOADING, LOADED, SAVING, SAVED, CANCELLED
		}

		/**
		 * Volatile so that a CANCELLED set by another thread is seen by the loop in load.
		 */
		volatile StoreState state;
		long timestamp;
		private String id;
		private String folder;
		private String description;
		private String name;
		private String kind;
		private final List<Entry> entries = new ArrayList<>();

		PlaylistStore() {
		}

		PlaylistStore(Playlist playlist) {
			id = playlist.id;
			folder = playlist.folder;
			timestamp = playlist.timestamp;
			description = playlist.description;
			name = playlist.name;
			kind = playlist.kind;
			entries.addAll(playlist.entries);
		}

		boolean isCancelled() {
			return state == StoreState.CANCELLED;
		}

		/**
		 * id, timestamp and entries are required, and a missing one makes load throw; the other
		 * fields become "" when absent. Entries are appended to any already held, so calling load
		 * twice on one store doubles them.
		 */
		void load(Context context, String filename) throws IOException {
			state = StoreState.LOADING;
			try (InputStream in = context.openFileInput(filename)) {
				JSONObject json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
				id = json.getString("id");
				folder = json.optString("folder");
				timestamp = json.getLong("timestamp");
				description = json.optString("description");
				name = json.optString("name");
				kind = json.optString("kind");
				JSONArray array = json.getJSONArray("entries");
				// A cancel during the loop stops reading, and the check below then keeps state at
				// CANCELLED instead of LOADED.
				for (int i = 0; i < array.length() && !isCancelled(); i++) {
					JSONObject entry = array.getJSONObject(i);
					entries.add(new Entry(entry.getString("file"), entry.optString("title"),
							entry.optString("description"), entry.optString("trackType")));
				}
			} catch (JSONException | RuntimeException e) {
				throw new IOException(e);
			}
			if (!isCancelled()) state = StoreState.LOADED;
		}

		/**
		 * This does not check for cancellation. org.json drops keys whose value is null, so a
		 * description that was never set is written out without a key and reads back as "". If the
		 * write throws, state stays SAVING.
		 */
		void save(Context context, String filename) throws IOException {
			state = StoreState.SAVING;
			String text;
			try {
				JSONArray array = new JSONArray();
				for (Entry entry : entries) {
					array.put(new JSONObject()
							.put("file", entry.file)
							.put("title", entry.title)
							.put("description", entry.description)
							.put("trackType", entry.trackType));
				}
				text = new JSONObject()
						.put("id", id)
						.put("folder", folder)
						.put("timestamp", timestamp)
						.put("description", description)
						.put("name", name)
						.put("kind", kind)
						.put("entries", array)
						.toString(2);
			} catch (JSONException e) {
				throw new IOException(e);
			}
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				out.write(text.getBytes(StandardCharsets.UTF_8));
			}
			state = StoreState.SAVED;
		}
	}

	static class PlaylistBuilder {
		enum BuilderState {
			BUILDING, EXPANDING, BUILT, CANCELLED
		}

		volatile BuilderState state = BuilderState.BUILDING;
		long timestamp;
		String description;
		String name;
		String kind;
		private final String id;
		private final String folder;
		private final List<Entry> entries = new ArrayList<>();

		PlaylistBuilder(String id, String folder) {
			this.id = id;
			this.folder = folder;
		}

		/**
		 * Adds one entry for each file, with the title, description and track type at its index.
		 */
		PlaylistBuilder withEntries(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// Each of titles, descriptions and trackTypes must be at least as long as files, or
			// the loop throws ArrayIndexOutOfBoundsException; extra elements are ignored.
			if (!isCancelled()) state = BuilderState.EXPANDING;
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				entries.add(new Entry(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			return this;
		}

		/**
		 * A playlist is returned even after cancel, holding the entries added so far, and state
		 * then stays CANCELLED.
		 */
		Playlist build() {
			if (!isCancelled()) state = BuilderState.BUILT;
			return new Playlist(id, folder, timestamp, description, name, kind, entries);
		}

		void cancel() {
			state = BuilderState.CANCELLED;
		}

		boolean isCancelled() {
			return state == BuilderState.CANCELLED;
		}
	}
}
