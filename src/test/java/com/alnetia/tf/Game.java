package com.alnetia.tf;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Launches the game as the launcher does, and records what reaches the engine stand-in, which
 * prints each call as "engine: name(args)".
 */
public final class Game {
	private static final List<String> engine = new ArrayList<String>();

	static {
		// Installed once per class load. Every line still prints, and only those with the prefix
		// are recorded.
		System.setOut(new PrintStream(System.out, true) {
			public void println(String line) {
				if (line != null && line.startsWith("engine: ")) {
					// Locked because engine calls print from the render, music and main threads.
					synchronized (engine) {
						engine.add(line.substring("engine: ".length()));
					}
				}
				super.println(line);
			}
		});
	}

	/**
	 * The engine calls since the last launch or clear.
	 */
	public static List<String> engine() {
		synchronized (engine) {
			// A copy, so callers can compare it without holding the lock.
			return new ArrayList<String>(engine);
		}
	}

	public static void clear() {
		synchronized (engine) {
			engine.clear();
		}
	}

	/**
	 * Waits, on the real and the host's clock, up to a few seconds for what another thread does.
	 */
	public static void await(Callable<Boolean> condition) throws Exception {
		// At most 300 rounds of 10 ms, about 3 s. The host's clock is paused and only moves when
		// slept. The last call reports the failure.
		for (int i = 0; i < 300 && !condition.call(); i++) {
			Thread.sleep(10);
			SystemClock.sleep(10);
		}
		assertTrue(condition.call());
	}

	/**
	 * Runs what is posted to the main thread.
	 */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A fresh start of the app: created, started and resumed through the manifest's launcher entry.
	 */
	public static ActivityController<? extends TfActivity> launch() throws ClassNotFoundException {
		// Reset so the new activity initialises as on a first start.
		TfActivity.has_initialized_completely = false;
		clear();
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Taken from the manifest's launcher entry; it must be a TfActivity subclass or the cast
		// fails.
		Class<? extends TfActivity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(TfActivity.class);
		return Robolectric.buildActivity(activity, intent).setup();
	}
}
