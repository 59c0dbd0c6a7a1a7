package com.cymevo.DangdutGasentraPajampanganOffline;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.TreeSet;

/**
 * Starts the app's services on Robolectric and runs the intents of the file named by the system
 * property "intents", one line at a time:
 * <ul>
 * <li>{@code listen ACTION}: prints each local broadcast of that action from then on;</li>
 * <li>{@code push LOCALFILE NAME}: copies a file into the app's files folder;</li>
 * <li>{@code bind URL}: binds to AudioCacheService and prints what it answers about that URL, and
 * whether it is in the foreground;</li>
 * <li>{@code status}: prints the playlist manager's status;</li>
 * <li>{@code SERVICE ACTION [NAME=VALUE ...]}: starts the service of that simple class name with that
 * intent. A VALUE true or false is a boolean, a number ending in L a long, @array/NAME that
 * resource's id, anything else a string. A line that ends in {@code &} is delivered while its
 * service's background work waits for the next line.</li>
 * </ul>
 * Lines that are empty or start with # are passed over.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	@SuppressWarnings("unchecked")
	public void run() throws Exception {
		// Prints every service start the app makes. substring(1) drops the leading dot of the
		// short class name.
		AppHost host = new AppHost(intent -> System.out.println("  start " + intent.getComponent().getShortClassName().substring(1)
				+ (intent.getAction() != null ? " " + intent.getAction() : "")));
		Context app = host.app;
		BroadcastReceiver printer = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				StringBuilder line = new StringBuilder("  broadcast " + intent.getAction());
				Bundle extras = intent.getExtras();
				if (extras != null) {
					// The keys are sorted, so the printed extras come out in the same order on
					// every run.
					for (String key : new TreeSet<>(extras.keySet())) line.append("\n    ").append(key).append('=').append(extras.get(key));
				}
				System.out.println(line);
			}
		};
		for (String text : Files.readAllLines(Paths.get(System.getProperty("intents")))) {
			String line = text.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			System.out.println("> " + line);
			boolean hold = line.endsWith("&");
			// A trailing & is removed before splitting, so "X A &" and "X A&" both hold.
			String[] words = (hold ? line.substring(0, line.length() - 1) : line).trim().split("\\s+");
			if (words[0].equals("listen")) {
				IntentFilter filter = new IntentFilter(words[1]);
				filter.addCategory(Intent.CATEGORY_DEFAULT);
				LocalBroadcastManager.getInstance(app).registerReceiver(printer, filter);
			} else if (words[0].equals("bind")) {
				IBinder binder = host.bind(new Intent().setClassName(app, AudioCacheService.class.getName()));
				AudioCacheService service = ((ServiceBinder<AudioCacheService>) binder).getService();
				String url = words[1];
				System.out.println("  tracked=" + service.isTracked(url) + " cached=" + service.hasEntry(url)
						+ " state=" + service.getItem(url).state + " file=" + service.getFilePath(url)
						+ " download=" + service.getDownloadPath(url) + " directory=" + service.getCacheDirectory()
						+ " foreground=" + (shadowOf(service).getLastForegroundNotification() != null));
			} else if (words[0].equals("status")) {
				System.out.println("  status " + PlaylistManager.getStatus(host.app)
						+ " loading=" + PlaylistManager.isBusyLoading(host.app)
						+ " saving=" + PlaylistManager.isBusySaving(host.app)
						+ " expanding=" + PlaylistManager.isExpanding(host.app));
			} else if (words[0].equals("push")) {
				app.getFilesDir().mkdirs();
				Files.copy(Paths.get(words[1]), app.getFileStreamPath(words[2]).toPath(), StandardCopyOption.REPLACE_EXISTING);
			} else {
				// words[0] is a simple class name resolved in the app's package, and words[1] is
				// the action.
				Intent intent = new Intent(words[1]).setClassName(app, app.getPackageName() + "." + words[0]);
				for (int i = 2; i < words.length; i++) {
					// Each word is split at its first '=', so a value may itself contain '='. A
					// word with no '=' throws.
					String name = words[i].substring(0, words[i].indexOf('='));
					String value = words[i].substring(words[i].indexOf('=') + 1);
					// "12L" becomes long 12, while "12" without the L stays a string.
					if (value.equals("true") || value.equals("false"))
						intent.putExtra(name, Boolean.parseBoolean(value));
					else if (value.matches("-?\\d+L"))
						intent.putExtra(name, Long.parseLong(value.substring(0, value.length() - 1)));
					else if (value.startsWith("@array/"))
						intent.putExtra(name, app.getResources().getIdentifier(value.substring(7), "array", app.getPackageName()));
					else
						intent.putExtra(name, value);
				}
				host.start(intent, hold);
			}
			// A held line is not settled, so its background work waits until the next line has
			// been delivered.
			if (!hold) host.settle();
		}
		// Destroys every service first, then settles so that work left by onDestroy still runs.
		host.finish();
		host.settle();
	}
}
