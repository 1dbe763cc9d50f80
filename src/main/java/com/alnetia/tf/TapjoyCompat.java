package com.alnetia.tf;

import android.util.Log;

// Dummy tapjoy implementation for TalraTor version.


public class TapjoyCompat {
	private static String TAG = "tf";

	/**
	 * Does nothing but log; keeps callers working without a Tapjoy SDK.
	 */
	public static void tapjoy_connect(String appId, String secretKey)
	{
		Log.w(TAG, "tapjoy_connect");
	}
}
