package com.alnetia.tf;

import android.content.Context;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Launches the game as the launcher does, and records what reaches the engine stand-in, which
 * prints each call as "engine: name(args)".
 */
public final class Game {
	private static final List<String> engine = new ArrayList<String>();

	static {
		System.setOut(new PrintStream(System.out, true) {
			public void println(String line) {
				if (line != null && line.startsWith("engine: ")) {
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
			return new ArrayList<String>(engine);
		}
	}

	public static void clear() {
		synchronized (engine) {
			engine.clear();
		}
	}

	/**
	 * A fresh start of the app: created, started and resumed through the manifest's launcher entry.
	 */
	public static ActivityController<? extends TfActivity> launch() throws ClassNotFoundException {
		TfActivity.has_initialized_completely = false;
		clear();
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends TfActivity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(TfActivity.class);
		return Robolectric.buildActivity(activity, intent).setup();
	}
}
