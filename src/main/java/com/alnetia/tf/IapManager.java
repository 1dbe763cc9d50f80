package com.alnetia.tf;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

public class IapManager {
	private static final String TAG = "IapManager";

	public enum Managed {
		MANAGED, UNMANAGED, SUBSCRIPTION
	};

	private Handler mHandler;

	/**
	 * The Handler posts to the looper of whichever thread calls this, so call it from the UI
	 * thread.
	 */
	public void fakeOnCreate(Activity activity) {
		// Handler bound to the looper of the calling thread.
		mHandler = new Handler();
	}

	public void showDialog(int dialogid) {
		Log.e(TAG, "SHOW_DIALOG " + dialogid);
	}

	protected void fakeOnStart() {

	}

	protected void fakeOnStop() {
	}

	protected void fakeOnDestroy() {
	}

	/**
	 * Restore and purchase go through TalraTor; restoreTransactions does nothing.
	 */
	public void internalRestoreTransactions() {
		TalraTor.internalRestoreTransactions();
	}

	public void restoreTransactions() {

	}

	/**
	 * The sku and type go on to TalraTor unchanged; nothing is checked here.
	 */
	public void buyStuff(final String sku, final String mtype) {
		TalraTor.internalBuyStuff(sku, mtype);
	}

}
