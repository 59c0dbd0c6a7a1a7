package com.cymevo.DangdutGasentraPajampanganOffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Consumer;

/**
 * Android's part for the app's services, with Robolectric as the device: delivers intents to
 * services, hands on each service intent that the app starts, lets background work finish, runs the
 * main looper so that broadcasts arrive, and destroys the services that stopped themselves.
 */
final class AppHost {
	final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<? extends Service>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
	/**
	 * A single thread runs AsyncTasks one after another. This lets an empty task mark the end of
	 * the queue, and lets the completed count equal the task count only when all are done.
	 */
	private final ThreadPoolExecutor asyncTasks = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
	private final List<Looper> held = new ArrayList<>();
	private final Consumer<Intent> handingOn;
	/**
	 * Each startCommand gets the next id, counting across all services.
	 */
	private int startId;

	AppHost(Consumer<Intent> handingOn) {
		this.handingOn = handingOn;
		ShadowPausedAsyncTask.overrideExecutor(asyncTasks);
	}

	/**
	 * Delivers the intent to its service, creating the service first if it is not running. With
	 * hold, the service's background work waits for the next {@link #settle()}.
	 */
	@SuppressWarnings("unchecked")
	<T extends Service> T start(Intent intent, boolean hold) throws ClassNotFoundException {
		ServiceController<? extends Service> controller = running(intent);
		if (hold) {
			// Loopers are paused before the intent is delivered, so the work it posts stays
			// queued. They are remembered so that settle can resume them.
			for (Looper looper : backgroundLoopers()) {
				shadowOf(looper).pause();
				held.add(looper);
			}
		}
		return (T) controller.withIntent(intent).startCommand(0, ++startId).get();
	}

	/**
	 * Binds to the intent's service, creating it first if it is not running.
	 */
	IBinder bind(Intent intent) throws ClassNotFoundException {
		return running(intent).get().onBind(intent);
	}

	/**
	 * Runs all work until none is left.
	 */
	void settle() throws ClassNotFoundException, InterruptedException, ExecutionException {
		while (true) {
			for (Looper looper : held) shadowOf(looper).unPause();
			held.clear();
			for (Looper looper : backgroundLoopers()) shadowOf(looper).idle();
			// Because the pool has one thread, waiting on an empty task waits for every task
			// queued before it.
			asyncTasks.submit(() -> { }).get();
			shadowOf(Looper.getMainLooper()).idle();
			// A service started during this round is delivered and the round repeated, since it
			// may post more work.
			Intent next = shadowOf(app).getNextStartedService();
			if (next != null) {
				handingOn.accept(next);
				start(next, false);
				continue;
			}
			// The loop ends only when every submitted task is complete and every live looper is
			// idle.
			if (asyncTasks.getCompletedTaskCount() == asyncTasks.getTaskCount() && idle()) break;
		}
		// Only services that called stopSelf are destroyed. The others stay running for later
		// intents.
		services.values().removeIf(controller -> {
			if (!shadowOf(controller.get()).isStoppedBySelf()) return false;
			controller.destroy();
			return true;
		});
	}

	/**
	 * Destroys every running service, as the device does when the app ends.
	 */
	void finish() {
		for (ServiceController<? extends Service> controller : services.values()) controller.destroy();
		services.clear();
	}

	private ServiceController<? extends Service> running(Intent intent) throws ClassNotFoundException {
		// Controllers are keyed by class, so a later intent for a running service reaches the same
		// instance.
		Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		ServiceController<? extends Service> controller = services.get(type);
		if (controller == null) {
			controller = Robolectric.buildService(type, intent).create();
			services.put(type, controller);
		}
		return controller;
	}

	private boolean idle() {
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (looper.getThread().isAlive() && !shadowOf(looper).isIdle()) return false;
		}
		return true;
	}

	private List<Looper> backgroundLoopers() {
		List<Looper> loopers = new ArrayList<>();
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) loopers.add(looper);
		}
		return loopers;
	}
}
