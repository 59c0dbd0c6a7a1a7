/*
 * Drives PlaylistManager through LOAD, EXPAND, SAVE and CANCEL intents on AppHost. Each test
 * checks the local broadcasts, the status kept in shared preferences and the playlist handed to
 * AudioService. setUp writes playlist.json with a timestamp one minute old, so a maximum age of
 * one day counts as fresh and one second as stale. The run helper holds background work for every
 * intent but the last. All of the intents are therefore delivered before any work runs, which lets
 * CANCEL reach a load or expand that is still pending.
 */
package com.cymevo.DangdutGasentraPajampanganOffline;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Extra keys are this prefix plus a name, for example EXTRA + "FILENAME".
	 */
	private static final String EXTRA = "com.cymevo.DangdutGasentraPajampanganOffline.PlaylistManager.extra.";

	private final AppHost host = new AppHost(intent -> { });
	private final List<String> broadcasts = new ArrayList<>();

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String status = intent.getStringExtra(EXTRA + "STATUS");
			// For example, an action ending in PLAYLIST_NOT_LOADED with STATUS STALE is recorded
			// as "PLAYLIST_NOT_LOADED STALE".
			broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
		}
	};

	@Before
	public void setUp() throws Exception {
		IntentFilter filter = new IntentFilter();
		for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
			filter.addAction(PlaylistManager.getActionPrefix() + "broadcast." + action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
		try (OutputStream out = host.app.openFileOutput("playlist.json", Context.MODE_PRIVATE)) {
			// The timestamp is 60,000 ms before now: older than 1000 ms, but much younger than one
			// day.
			out.write(("{\"id\": \"dangdut\", \"folder\": \"audio\", \"timestamp\": " + (System.currentTimeMillis() - 60_000)
					+ ", \"name\": \"Dangdut\", \"entries\": [{\"file\": \"old.mp3\", \"title\": \"Old\"}]}").getBytes(StandardCharsets.UTF_8));
		}
	}

	@After
	public void tearDown() {
		host.finish();
		LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
	}

	private Intent command(String action) {
		return new Intent(PlaylistManager.getActionPrefix() + "action." + action)
				.setClass(host.app, PlaylistManager.class);
	}

	private Intent load(String filename, long maxAge) {
		return command("LOAD").putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
	}

	private Intent expand() {
		return command("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
	}

	private void run(Intent... intents) throws Exception {
		// Each intent before the last pauses the background loopers it finds. The loopers stay
		// paused until settle unpauses them and runs everything.
		for (int i = 0; i < intents.length; i++) host.start(intents[i], i < intents.length - 1);
		host.settle();
	}

	private PlaylistStatus status() {
		return PlaylistManager.getStatus(host.app);
	}

	@Test
	public void loadReadsFreshPlaylist() throws Exception {
		// One day is well past the file's one-minute age, so the load succeeds with status FRESH.
		run(load("playlist.json", PlaylistManager.MILLISECS_IN_DAY));
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), broadcasts);
		assertEquals(PlaylistStatus.FRESH, status());
		Playlist playlist = PlaylistManager.getPlaylist();
		assertEquals("dangdut", playlist.id);
		assertEquals("Dangdut", playlist.name);
		assertEquals("old.mp3", playlist.entries.get(0).file);
	}

	@Test
	public void loadReportsStaleMissingAndNamelessFiles() throws Exception {
		// 1000 ms is younger than the file, which gives STALE. missing.json gives NOT_FOUND. A
		// LOAD with no file name ends in ERROR_LOADING.
		run(load("playlist.json", 1000L), load("missing.json", 0L), command("LOAD"));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED NOT_FOUND", "ERROR ERROR_LOADING"), broadcasts);
	}

	@Test
	public void expandRebuildsPlaylistFromArraysAndSavesIt() throws Exception {
		// A maximum age of 0 still loads the one-minute-old file.
		run(load("playlist.json", 0L));
		run(expand().putExtra(EXTRA + "FILENAME", "expanded.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
		// AudioService keeps its playlist in a private static field. Reading that field by
		// reflection checks that the expanded playlist, with two entries from the resource arrays,
		// reached the player.
		Field played = AudioService.class.getDeclaredField("playlist");
		played.setAccessible(true);
		assertEquals(2, ((Playlist) played.get(null)).entries.size());

		// Reloading the saved file shows the loaded name kept and the entries replaced by the two
		// from the arrays.
		run(load("expanded.json", 0L));
		Playlist playlist = PlaylistManager.getPlaylist();
		assertEquals("Dangdut", playlist.name);
		assertEquals(2, playlist.entries.size());
		assertEquals("track02.mp3", playlist.entries.get(1).file);
		assertEquals("Track 2", playlist.entries.get(1).title);
	}

	@Test
	public void saveWritesCurrentPlaylistOrEndsInErrorWithoutName() throws Exception {
		// The second SAVE has no FILENAME and ends in ERROR_SAVING. copy.json reloads with the
		// original entry.
		run(load("playlist.json", 0L), command("SAVE").putExtra(EXTRA + "FILENAME", "copy.json"), command("SAVE"));
		assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED", "ERROR ERROR_SAVING"), broadcasts);
		run(load("copy.json", 0L));
		assertEquals("old.mp3", PlaylistManager.getPlaylist().entries.get(0).file);
	}

	@Test
	public void cancelStopsLoadingAndExpanding() throws Exception {
		// CANCEL is delivered while the load is still held, so the load ends as CANCELLED_LOADING
		// instead of loaded.
		run(load("playlist.json", 0L), command("CANCEL"));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
		run(expand(), command("CANCEL"));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
		assertEquals(Arrays.asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), broadcasts);
	}

	@Test
	public void statusIsTheLastOneKeptInPreferences() throws Exception {
		// Before any command has run, the status reads as UNKNOWN.
		assertEquals(PlaylistStatus.UNKNOWN, status());
		run(load("playlist.json", 0L));
		assertEquals(PlaylistStatus.FRESH, status());

		// Each row gives a stored status, then the expected isBusyLoading, isBusySaving and
		// isExpanding. EXPANDING counts as busy for all three checks.
		String[][] busy = {{"LOADING", "true", "false", "false"}, {"SAVING", "false", "true", "false"},
				{"EXPANDING", "true", "true", "true"}, {"FRESH", "false", "false", "false"}};
		for (String[] row : busy) {
			// Writes the status straight into the manager's preferences file, so the three checks
			// depend only on the stored value.
			host.app.getSharedPreferences("com.cymevo.DangdutGasentraPajampanganOffline.Audioplayer_1603781688_dd0610345e.PlaylistManager", Context.MODE_PRIVATE)
					.edit().putString("STATUS", row[0]).commit();
			assertEquals(row[0], Boolean.parseBoolean(row[1]), PlaylistManager.isBusyLoading(host.app));
			assertEquals(row[0], Boolean.parseBoolean(row[2]), PlaylistManager.isBusySaving(host.app));
			assertEquals(row[0], Boolean.parseBoolean(row[3]), PlaylistManager.isExpanding(host.app));
		}
	}
}
