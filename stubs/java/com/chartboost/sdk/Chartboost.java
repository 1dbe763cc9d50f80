/*
 * Stand-in for the ad library, which can't be had: only the members that JNIChartboost calls. An
 * interstitial is a plain dialog with a close and an open button.
 */
package com.chartboost.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class Chartboost {
	private static Chartboost shared;
	private Activity activity;
	private ChartboostDelegate delegate;
	private final Set<String> cached = new HashSet<String>();

	public static synchronized Chartboost sharedChartboost() {
		if (shared == null) {
			shared = new Chartboost();
		}
		return shared;
	}

	/**
	 * The app ID and signature are ignored here, unlike Chartboost, which identifies the app with
	 * them.
	 */
	public void onCreate(Activity activity, String appId, String appSignature, ChartboostDelegate delegate) {
		this.activity = activity;
		this.delegate = delegate;
	}

	public void startSession() {
		Log.i("tf", "ad stand-in: startSession");
	}

	public void onStart(Activity activity) {
		Log.i("tf", "ad stand-in: onStart");
	}

	public void onStop(Activity activity) {
		Log.i("tf", "ad stand-in: onStop");
	}

	/**
	 * Caches at once with no download, unlike Chartboost, which fetches the ad over the network.
	 */
	public synchronized void cacheInterstitial(String location) {
		if (delegate.shouldRequestInterstitial(location)) {
			cached.add(location);
			delegate.didCacheInterstitial(location);
		}
	}

	public synchronized boolean hasCachedInterstitial(String location) {
		return cached.contains(location);
	}

	public void showInterstitial(final String location) {
		if (!delegate.shouldDisplayInterstitial(location)) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				AlertDialog dialog = new AlertDialog.Builder(activity).create();
				dialog.setMessage("Ad: " + location);
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Close", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						delegate.didCloseInterstitial(location);
						delegate.didDismissInterstitial(location);
					}
				});
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Open", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						delegate.didClickInterstitial(location);
						delegate.didDismissInterstitial(location);
					}
				});
				dialog.show();
				delegate.didShowInterstitial(location);
			}
		});
	}
}
