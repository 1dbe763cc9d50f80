/*
 * Records purchase outcomes and processed order ids in static strings mirrored to the private
 * preferences file named by PREFS_PROCESSED. addIap, failIap and cancelIap append entries to
 * mSkus, and getAndMarkUnprocessedIAPs hands the whole list over once, empties it and saves the
 * empty list. Order ids are read from preferences on the first isOrderProcessed call if loadStore
 * has not run yet, and markAsProcessed writes them back.
 */
package com.alnetia.tf;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class InAppPurchaseStore {
	static final String PREFS_PROCESSED = "iap_processed";
	static volatile boolean mLoaded = false;
	static volatile boolean mModified = false;

	/**
	 * Order ids, each wrapped as "[id]" and concatenated with no separator.
	 */
	static volatile String mProcessedOrders = "";
	static volatile String mSkus = "";

	public static void loadStore(Context context) {
		mProcessedOrders = context
				.getSharedPreferences(PREFS_PROCESSED, Context.MODE_PRIVATE)
				.getString("processed_orders", "");
		mSkus = context
				.getSharedPreferences(PREFS_PROCESSED, Context.MODE_PRIVATE)
				.getString("skus", "");
		mLoaded = true;
	}

	public static void saveStore(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				PREFS_PROCESSED, Context.MODE_PRIVATE).edit();
		editor.putString("skus", mSkus);
		editor.commit();
	}

	public static synchronized void addIap(Context context, String productid) {
		// Each entry ends with a comma, so addIap("a") then failIap("b") leaves "a buy,b fail,".
		mSkus += productid + " buy,";
		mModified = true;
		Log.d("IAP", "addIap" + productid);

	}

	public static synchronized void failIap(Context context, String productid) {
		mSkus += productid + " fail,";
		mModified = true;
		Log.d("IAP", "failIap" + productid);
	}

	public static synchronized void cancelIap(Context context, String productid) {
		mSkus += productid + " cancel,";
		mModified = true;
		Log.d("IAP", "cancelIap" + productid);
	}

	public static synchronized String getAndMarkUnprocessedIAPs(Context context) {
		String skus = mSkus;
		// An empty list is returned as "" without touching preferences; otherwise the caller gets
		// the list once and later calls get only newer entries.
		if (skus.length() != 0) {
			mSkus = "";
			saveStore(context);
			mModified = false;
			Log.d("IAP", "getAndMarkUnprocessedIAPs");
		}
		return skus;
	}

	public static synchronized boolean isOrderProcessed(Context context, String orderId) {
		if (!mLoaded) {
			loadStore(context);
		}
		// The brackets stop id "12" from matching inside "[123]", because contains is a plain
		// substring search.
		String orderinfo = "[" + orderId + "]";
		return mProcessedOrders.contains(orderinfo);
	}

	public static synchronized void markAsProcessed(Context context, final String orderId) {
		if (orderId != null) {
			String orderinfo = "[" + orderId + "]";
			mProcessedOrders += orderinfo;
			SharedPreferences.Editor editor = context.getSharedPreferences(
					PREFS_PROCESSED, Context.MODE_PRIVATE).edit();
			editor.putString("processed_orders", mProcessedOrders);
			editor.commit();
		}
		// Runs even when orderId is null, so the pending list in mSkus is saved in either case.
		saveStore(context);
		mModified = false;
	}
}
