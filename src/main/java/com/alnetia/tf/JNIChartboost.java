/*
 * Bridges native code to the Chartboost SDK. Each static entry point posts its work to
 * TfActivity.main_handler, so SDK calls run on that handler's thread in the order they were
 * requested. The single SDK instance lives in cb, which is set by the posted create; start, show
 * and cache use cb without a check, so chartboostCreate has to be posted before them. The delegate
 * says yes to every should-question, and passes only interstitial dismiss, close and click events
 * on to native code.
 */
package com.alnetia.tf;

import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;

public class JNIChartboost {
		
	private static String TAG = "tf::chartboost";
	/**
	 * Volatile because chartboostHasCachedInterstitial reads it on the caller's thread while the
	 * handler thread writes it.
	 */
	public static volatile Chartboost cb = null;
	/**
	 * Apart from the three events passed to native methods, every callback here only logs or
	 * returns true, so requests and displays are never refused.
	 */
	private static ChartboostDelegate chartboostDelegate = new ChartboostDelegate() {
		@Override
		
		public boolean shouldDisplayInterstitial(String location){
			Log.i(TAG, "SHOULD DISPLAY INTERSTITIAL '" + location + "'?");
			return true;
		}
		
		public boolean shouldRequestInterstitial(String location){
			Log.i(TAG, "SHOULD REQUEST INSTERSTITIAL '" + location + "'?");
			return true;
		}		
		
		public void didDismissInterstitial(String location){
			Log.i(TAG, "INTERSTITIAL '" + location + "' DISMISSED");
			tfChartboostDidDismissInterstitial(location);
		}
		
		public void didCloseInterstitial(String location){
				Log.i(TAG, "INSTERSTITIAL '" + location + "' CLOSED");
			tfChartboostDidCloseInterstitial(location);
		}
		
		public void didClickInterstitial(String location){
			Log.i(TAG, "DID CLICK INTERSTITIAL '" + location + "'");
			tfChartboostDidClickInterstitial(location);
		}
		
		public void didShowMoreApps(){
			
		}
		
		public void didFailToLoadUrl(String url){
			Log.i(TAG, "didFailToLoadUrl '" + url + "'?");
		}
		
		public void didClickMoreApps(){
			Log.i(TAG, "MORE APPS CLICKED");
		}
		
		public void didCloseMoreApps(){
			
		}
		
		public void didDismissMoreApps(){
			Log.i(TAG, "MORE APPS DISMISSED");
		}

		public boolean shouldDisplayMoreApps() {
			Log.i(TAG, "SHOULD DISPLAY MORE APPS?");
			return true;
		}

		public void didFailToLoadMoreApps(){
			Log.i(TAG, "MORE APPS REQUEST FAILED");
		}
		public void didCacheMoreApps(){
			Log.i(TAG, "MORE APPS CACHED");
		}
		public boolean shouldDisplayLoadingViewForMoreApps() {
			return true;
		}
		public boolean shouldRequestMoreApps() {
			return true;
		}
		public void didShowInterstitial(String location){
			Log.i(TAG, "INTERSTITIAL '" + location + "' SHOWN");
		}
		public void didFailToLoadInterstitial(String location){
			Log.i(TAG, "INTERSTITIAL '" + location + "' REQUEST FAILED");
		}
		public void didCacheInterstitial(String location){
			Log.i(TAG, "INTERSTITIAL '" + location + "' CACHED");
		}
		public boolean shouldRequestInterstitialsInFirstSession(){
			return true;
		}
	};

	public static void chartboostCreate(final String appid, final String appsig) {
		TfActivity.main_handler.post(new Runnable() {
			public void run() {
				// Repeated create calls do nothing once cb exists; the appid and appsig of later
				// calls are ignored.
				if (cb == null) {
					JNIChartboost.cb = Chartboost.sharedChartboost();
					JNIChartboost.cb.onCreate(TfActivity.main_activity, appid, appsig, chartboostDelegate);
				}
			}
		});
	}

	public static void chartboostStartSession() {
		TfActivity.main_handler.post(new Runnable() {
			public void run() {
				// cb is not checked here, so a chartboostCreate has to be posted on the same
				// handler earlier.
				JNIChartboost.cb.startSession();
				JNIChartboost.cb.onStart(TfActivity.main_activity);
			}
		});
	}

	/**
	 * Posted after any create that is still queued, so cb is set when it runs.
	 */
	public static void chartboostShowInterstitial(final String location) {
		TfActivity.main_handler.post(new Runnable() {
			public void run() {
				JNIChartboost.cb.showInterstitial(location);
			}
		});
	}

	public static void chartboostCacheInterstitial(final String location) {
		TfActivity.main_handler.post(new Runnable() {
			public void run() {
				// Like start, this relies on an earlier posted create having set cb.
				JNIChartboost.cb.cacheInterstitial(location);
			}
		});		
	}

	/**
	 * Answers on the calling thread; nothing is cached before the posted create has run.
	 */
	public static boolean chartboostHasCachedInterstitial(final String location) {
		return cb != null && cb.hasCachedInterstitial(location);		
	}
	
	/**
	 * Native receivers for the events forwarded by the delegate; the location string is passed on
	 * unchanged.
	 */
	public static native void tfChartboostDidDismissInterstitial(String location);
	public static native void tfChartboostDidCloseInterstitial(String location);
	public static native void tfChartboostDidClickInterstitial(String location);
}
