/*
 * Drives AudioCacheService through its intents on AppHost, with a local HTTP server that serves
 * random audio bytes and an HTML page. Each test checks the local broadcasts, the notification
 * progress, the files and the saved cache maps that the commands leave. setUp starts the service,
 * and every command goes through host.start and then host.settle, so background downloads, saves
 * and any services they start have finished before the asserts run. One receiver records each
 * broadcast as the last segment of its action plus its STATUS extra. For progress broadcasts it
 * records the progress shown in the download notification instead.
 */
package com.cymevo.DangdutGasentraPajampanganOffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Actions and extra keys are built from this prefix, for example PREFIX +
	 * "AudioCache.action.DOWNLOAD" or EXTRA + "FROM_URI".
	 */
	private static final String PREFIX = "com.cymevo.DangdutGasentraPajampanganOffline.";
	private static final String EXTRA = PREFIX + "extra.";

	private final AppHost host = new AppHost(intent -> { });
	private final List<String> broadcasts = new ArrayList<>();
	private final List<Integer> notifiedProgress = new ArrayList<>();
	/**
	 * Its length is what the last notified progress and the downloaded file are compared against.
	 */
	private final byte[] audio = new byte[150_000];
	private HttpServer server;
	private String url;
	private AudioCacheService service;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Progress broadcasts are not recorded as text. The notification's current
			// EXTRA_PROGRESS is captured instead, so a test can check the final value.
			if (intent.getAction().endsWith("PROGRESS")) {
				Notification notification = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification);
				if (notification != null) notifiedProgress.add(notification.extras.getInt(Notification.EXTRA_PROGRESS));
				return;
			}
			String status = intent.getStringExtra(EXTRA + "STATUS");
			// For example, an action ending in STATUS_CHANGE with STATUS QUEUED is recorded as
			// "STATUS_CHANGE QUEUED", and one without STATUS as just "DOWNLOADED".
			broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
		}
	};

	@Before
	public void setUp() throws Exception {
		// Seed 7 makes the payload the same on every run.
		new Random(7).nextBytes(audio);
		// Port 0 lets the system pick a free port, and url is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/track.mp3", exchange -> reply(exchange, "audio/mpeg", audio));
		// Answers 200 with an HTML type, so a test can check that a reply that isn't audio ends in
		// ERROR.
		server.createContext("/page.html", exchange -> reply(exchange, "text/html; charset=utf-8", "<html></html>".getBytes()));
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";

		// The service is started before the receiver is registered, so no broadcast from the START
		// command is recorded.
		service = run(command("START"));
		IntentFilter filter = new IntentFilter(PREFIX + "FileDownloader.broadcast.PROGRESS");
		for (String action : new String[]{"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"})
			filter.addAction(PREFIX + "AudioCache.broadcast." + action);
		// An intent's categories must all be in the filter, so this lets broadcasts that carry
		// CATEGORY_DEFAULT match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		host.finish();
		LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
		server.stop(0);
	}

	private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/**
	 * An explicit intent for AudioCacheService, so AppHost can find the service class from its
	 * component.
	 */
	private Intent command(String action) {
		return new Intent(PREFIX + "AudioCache.action." + action).setClass(host.app, AudioCacheService.class);
	}

	/**
	 * Delivers the intent without holding background work, then settles until no work is left.
	 */
	private <T extends Service> T run(Intent intent) throws Exception {
		T started = host.start(intent, false);
		host.settle();
		return started;
	}

	/**
	 * Saving and then loading the same file makes it the cache file that later downloads are saved
	 * to, which downloadFetchesFileAndSavesChangedCacheToCurrentFile relies on. The broadcasts of
	 * both commands are cleared.
	 */
	private void makeCurrent(String name) throws Exception {
		run(command("SAVE_CACHE").putExtra(EXTRA + "FILENAME", name));
		run(command("LOAD_CACHE").putExtra(EXTRA + "FILENAME", name));
		broadcasts.clear();
	}

	@Test
	public void startMakesChannelAndRegistersReceivers() throws Exception {
		NotificationManager manager = host.app.getSystemService(NotificationManager.class);
		assertEquals("Audio downloads", manager.getNotificationChannel("audio_cache").getName());

		// Reads LocalBroadcastManager's private receiver map by reflection to list the receivers
		// that START registered, leaving out the test's own. Sorting fixes their order.
		Field field = LocalBroadcastManager.class.getDeclaredField("mReceivers");
		field.setAccessible(true);
		List<String> receivers = new ArrayList<>();
		for (Object registered : ((Map<?, ?>) field.get(LocalBroadcastManager.getInstance(host.app))).keySet())
			if (registered != receiver) receivers.add(registered.getClass().getSimpleName());
		receivers.sort(null);
		assertEquals(Arrays.asList("AudioCacheLoaderReceiver", "AudioCacheSaverReceiver", "AudioCacheUpdaterReceiver", "FileDownloaderReceiver"), receivers);
	}

	@Test
	public void downloadFetchesFileAndSavesChangedCacheToCurrentFile() throws Exception {
		makeCurrent("current.json");
		// An immutable broadcast PendingIntent with action "play". With AUTOPLAY set, it is
		// expected to be the first broadcast the app sends.
		PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
		run(command("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));

		assertArrayEquals(audio, Files.readAllBytes(new File(service.getFilePath(url)).toPath()));
		// The expected order is: queued, downloading state and event, downloaded state and event,
		// then SAVED, because the changed map is written to current.json.
		assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING", "STATUS_CHANGE DOWNLOADED", "DOWNLOADED", "SAVED"), broadcasts);
		// The last progress shown equals the full 150,000 bytes.
		assertEquals(audio.length, (int) notifiedProgress.get(notifiedProgress.size() - 1));
		assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
		assertTrue(AudioCacheMap.load(host.app, "current.json").isCached(url));
	}

	@Test
	public void downloadOfCachedFileIsAlreadyInCacheUnlessOverwritten() throws Exception {
		// The first download fills the cache. The second, without OVERWRITE, is expected to report
		// READY and then ALREADY_IN_CACHE, with the foreground notification stopped.
		run(command("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
		broadcasts.clear();
		run(command("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
		assertEquals(Arrays.asList("STATUS_CHANGE READY", "ALREADY_IN_CACHE"), broadcasts);
		assertTrue(shadowOf(service).isForegroundStopped());
		broadcasts.clear();
		// With OVERWRITE, the same URL downloads again and ends with DOWNLOADED.
		run(command("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "OVERWRITE", true));
		assertEquals("DOWNLOADED", broadcasts.get(broadcasts.size() - 1));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void refusedOrFailedDownloadEndsInErrorAndLeavesNoFile() throws Exception {
		// The page answers 200 but as text/html. No context matches /missing.mp3, so the server
		// answers 404. Both are expected to end in ERROR.
		String page = url.replace("track.mp3", "page.html");
		String missing = url.replace("track.mp3", "missing.mp3");
		run(command("DOWNLOAD").putExtra(EXTRA + "FROM_URI", page));
		run(command("DOWNLOAD").putExtra(EXTRA + "FROM_URI", missing));

		assertEquals(2, Collections.frequency(broadcasts, "ERROR"));
		assertFalse(broadcasts.contains("DOWNLOADED"));
		for (String failed : new String[]{page, missing}) {
			// Each failed URL keeps state ERROR but has no cached entry and no file at its path.
			assertEquals(CacheItem.CacheState.ERROR, service.getItem(failed).state);
			assertFalse(service.hasEntry(failed));
			assertFalse(new File(service.getFilePath(failed)).exists());
		}
	}

	@Test
	public void deleteRemovesFileOfflineAndKeepsEntryAsNotCached() throws Exception {
		run(command("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
		File file = new File(service.getFilePath(url));
		broadcasts.clear();
		// With no active network, the delete still removes the file. The URL stays tracked but is
		// no longer cached.
		shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		run(command("DELETE").putExtra(EXTRA + "FROM_URI", url));

		assertFalse(file.exists());
		assertTrue(service.isTracked(url));
		assertFalse(service.hasEntry(url));
		assertEquals(Arrays.asList("STATUS_CHANGE READY", "DELETED"), broadcasts);
	}

	@Test
	public void saveCacheWritesMapAndOnlyIfChangedSkipsUnchangedCache() throws Exception {
		// Marks the URL as cached and downloaded in memory, so the map has an entry to write.
		service.setEntryFlag(url, true);
		service.setState(url, CacheItem.CacheState.DOWNLOADED);
		run(command("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.json"));
		assertTrue(AudioCacheMap.load(host.app, "saved.json").isCached(url));
		assertEquals("SAVED", broadcasts.get(broadcasts.size() - 1));

		broadcasts.clear();
		// Nothing has changed since the last save, so ONLY_IF_CHANGED sends no broadcast. Setting
		// the state to READY afterwards lets the next such save go through.
		run(command("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.json").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
		assertEquals(Arrays.asList(), broadcasts);
		service.setState(url, CacheItem.CacheState.READY);
		run(command("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.json").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
		assertEquals("SAVED", broadcasts.get(broadcasts.size() - 1));
	}

	@Test
	public void loadCacheMergesLoadedMapOrEndsInError() throws Exception {
		// A map with one cached entry is saved to loaded.json. The service's own QUEUED state for
		// url is settled so that its broadcast can be cleared.
		AudioCacheMap saved = new AudioCacheMap(10, null);
		saved.setDownloadPath("http://example.org/a.mp3", "/music/a.mp3");
		saved.setFlag("http://example.org/a.mp3", true);
		saved.save(host.app, "loaded.json");
		service.setState(url, CacheItem.CacheState.QUEUED);
		host.settle();
		broadcasts.clear();

		run(command("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "loaded.json"));
		assertEquals(Arrays.asList("LOADED"), broadcasts);
		assertEquals("/music/a.mp3", service.getFilePath("http://example.org/a.mp3"));
		assertTrue(service.hasEntry("http://example.org/a.mp3"));
		// Both the loaded entry and the service's own url are present afterwards, so LOAD_CACHE
		// merges rather than replaces.
		assertTrue(service.isTracked(url));

		// A file that does not exist adds ERROR after the earlier LOADED.
		run(command("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing.json"));
		assertEquals(Arrays.asList("LOADED", "ERROR"), broadcasts);
	}

	@Test
	public void downloadForCacheFileNoLongerCurrentIsRecordedInThatFile() throws Exception {
		// old.json is saved before new.json becomes current, and the FileDownloader intent below
		// names old.json as its cache file.
		run(command("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "old.json"));
		makeCurrent("new.json");
		String path = new File(host.app.getCacheDir(), "track.mp3").getPath();
		run(new Intent().setClass(host.app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", url)
				.putExtra(EXTRA + "TO_PATH", path).putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "old.json"));

		// The download is recorded in old.json with its path, while the service's current map does
		// not track the URL.
		assertEquals("DOWNLOADED", broadcasts.get(broadcasts.size() - 1));
		AudioCacheMap old = AudioCacheMap.load(host.app, "old.json");
		assertTrue(old.isCached(url));
		assertEquals(path, old.getFilePath(url));
		assertFalse(service.isTracked(url));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void boundServiceAnswersAndTakesChanges() throws Exception {
		// onBind returns a ServiceBinder whose service is the running instance itself.
		AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(command("START"))).getService();
		assertSame(service, bound);
		assertFalse(bound.isTracked(url));

		// Setting progress and state together yields one STATUS_CHANGE once settled.
		bound.setProgressAndState(url, 40, CacheItem.CacheState.DOWNLOADING);
		host.settle();
		assertEquals(40, bound.getItem(url).progress);
		assertEquals(Arrays.asList("STATUS_CHANGE DOWNLOADING"), broadcasts);
		// These three setters are read back without settling.
		bound.setProgress(url, 50);
		bound.setEntryFlag(url, true);
		bound.setState(url, CacheItem.CacheState.DOWNLOADED);
		assertEquals(50, bound.getItem(url).progress);
		assertTrue(bound.hasEntry(url));
		assertEquals(CacheItem.CacheState.DOWNLOADED, bound.getItem(url).state);

		// The download is expected in the cache directory under the URL's last path segment, here
		// track.mp3.
		assertTrue(bound.download(url));
		host.settle();
		assertEquals(new File(bound.getCacheDirectory(), "track.mp3").getPath(), bound.getDownloadPath(url));
		assertTrue(new File(bound.getDownloadPath(url)).exists());
	}
}
