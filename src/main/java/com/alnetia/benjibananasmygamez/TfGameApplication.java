/*
 * Loads the native library megjb when the application process is created.
 */
package com.alnetia.benjibananasmygamez;

import android.app.Application;

public class TfGameApplication extends Application {
	@Override
	public void onCreate() {
		System.loadLibrary("megjb");
	}
}
