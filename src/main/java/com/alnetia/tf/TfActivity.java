/*
 * Main activity that hosts the native game view. onCreate fills the static hooks of JNILib,
 * WebNode and TfNotificationCreator, builds a layout holding the JNIView with an AdManager
 * overlay, and starts IAP handling and auto update. Lifecycle callbacks are passed on to JNILib,
 * the IAP manager, the ad manager and JNIChartboost.cb when it is set. Except in onStart and
 * onRestart, they are passed on only for the instance stored in main_activity. Static methods give
 * package and native code entry points for purchases, ads, the device id and local notifications.
 */
package com.alnetia.tf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class TfActivity extends Activity
{
	private static String TAG = "tf";
	JNIView mView = null;
	/**
	 * Created when the class is initialised, so it is bound to the looper of the thread that loads
	 * the class; the static helpers below post UI work through it.
	 */
	public static Handler main_handler = new Handler();
	/**
	 * Points to the most recently created instance; the lifecycle guards below compare against it.
	 */
	static TfActivity main_activity = null;
	public final static int ANDROID_BUILD_GINGERBREAD = 9;
	public final static int SCREEN_ORIENTATION_SENSOR_LANDSCAPE = 6;

		// set on the first onResume; later resumes are passed on to JNILib
	static boolean has_initialized_completely = false;


	static IapManager iap_manager_;
	private static AdManager mAdManager = null;


	/**
	 * Not the framework's one-argument onCreate, so this runs only when it is called explicitly
	 * with the package name to look up.
	 */
	protected void onCreate(Bundle icicle, String pname)
	{
		// Set first so that the calls below, and any callback they trigger, already see this
		// instance.
		main_activity = this;

		Log.w(TAG, "onCreate " + this);

		super.onCreate(icicle);

		TalraTor.initializeApp(this);

		Application application = getApplication();
		JNILib.app = application;

		JNILib.context = getApplicationContext();

		JNILib.setPackageName(getPackageName());

		// Both the music flag and the effects flag come from the same GameInterface music setting.
		JNILib.canPlayBackgroundMusic(TalraTor.isAudioEnabled());
		JNILib.canPlaySoundEffects(TalraTor.isAudioEnabled());


		TfNotificationCreator.mContext = this;
		TfNotificationCreator.main_handler = main_handler;

		ApplicationInfo appInfo = null;
		PackageManager pm = getApplication().getPackageManager();
		try {
			appInfo = pm.getApplicationInfo(pname, 0);
		} catch (final PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// If the package cannot be found, creation aborts with an exception instead of
			// building a view without assets.
			throw new RuntimeException("Unable to locate assets, aborting...");
		}

		mView = new JNIView(getApplication(), appInfo);

		mView.setKeepScreenOn(true);
		RelativeLayout layout = new RelativeLayout(getApplication());
		// Clipping is turned off so that child views may draw outside their bounds.
		layout.setClipChildren(false);
		layout.setClipToPadding(false);
		layout.addView(mView);
		setContentView(layout);

		JNILib.root = layout;
		JNILib.main_handler = main_handler;

		WebNode.activity = this;
		WebNode.main_handler = main_handler;
		WebNode.view_group = layout;

		// In-App purchasing
		//##################
		iap_manager_ = new IapManager();
		iap_manager_.fakeOnCreate(this);


		// add fingersoft ad node!
		mAdManager = new AdManager(this);
		mAdManager.setGravity(Gravity.BOTTOM);
		mAdManager.setHorizontalGravity(Gravity.CENTER);
		// Added as a second full-size content view on top of the layout, with its content placed
		// at the bottom centre.
		addContentView(mAdManager, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));


		TalraTor.enableAutoUpdate(getApplication());


	}



	protected void onDestroy()
	{
		Log.w(TAG, "onDestroy " + this);
		super.onDestroy();

		// An older instance destroyed after a newer one was created must not tear down the shared
		// static state, so it returns here.
		if (main_activity != this) {
			Log.w(TAG, "*** Wrong activity calling onDestroy " + this);
			return;
		}

		TalraTor.disableAutoUpdate();
		iap_manager_.fakeOnDestroy();
		JNILib.onDestroy();
		if (mAdManager != null) {
			mAdManager.onDestroy();
			mAdManager = null;
		}
	}

	protected void onStart()
	{
		Log.w(TAG, "onStart " + this);
		super.onStart();
		JNILib.onStart();
		// No main_activity guard here; it relies on onCreate having assigned iap_manager_.
		iap_manager_.fakeOnStart();

	 	Log.w(TAG, "end onStart");
	}


	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		synchronized(JNILib.inputLock) {
			// Each first press of back, menu, search or home is tracked and consumed, so the
			// matching key-up counts as a full press; repeats fall through to super.
			if (keyCode == KeyEvent.KEYCODE_BACK  &&  event.getRepeatCount() == 0) {
				event.startTracking();
				Log.w(TAG, "keycode_back down");
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_MENU &&  event.getRepeatCount() == 0) {
				event.startTracking();
				Log.w(TAG, "keycode_menu down");
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_SEARCH  &&  event.getRepeatCount() == 0) {
				event.startTracking();
				Log.w(TAG, "keycode_search down");
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_HOME &&
				event.getRepeatCount() == 0) {
				event.startTracking();
				Log.w(TAG, "keycode_home down");
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		synchronized(JNILib.inputLock) {
			if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking() && !event.isCanceled()) {
				Log.w(TAG, "keycode_back up");
				// Tracked, non-cancelled key-ups are sent to native code as negative codes: back
				// -2, menu -1, search -3. Home is consumed without a keyPress.
				JNILib.keyPress(-2);
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_MENU  && event.isTracking() && !event.isCanceled()) {
				Log.w(TAG, "keycode_menu up");
				JNILib.keyPress(-1);
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_SEARCH  && event.isTracking() && !event.isCanceled()) {
				Log.w(TAG, "keycode_search up");
				JNILib.keyPress(-3);
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_HOME  && event.isTracking() && !event.isCanceled()) {
				Log.w(TAG, "keycode_home up! **********************************************************************");
				return true;
			}
		}

		return super.onKeyUp(keyCode, event);
	}


	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		Log.w(TAG, "Configuration has changed!");
		Log.w(TAG, "Orientation is now " + newConfig.orientation);
		Log.w(TAG, "Language code is " + newConfig.locale.getLanguage());
		Log.w(TAG, "Country code is " + newConfig.locale.getCountry());
	}


	protected void onRestart()
	{
		Log.w(TAG, "onRestart " + this);
		super.onRestart();
		JNILib.onRestart();
	}

	protected void onResume()
	{
		Log.w(TAG, "onResume " + this);
		super.onResume();
		// The view is resumed before the guard, so every instance resumes its view.
		mView.onResume();

		if (main_activity != this) {
			Log.w(TAG, "*** Wrong activity calling onResume " + this);
			return;
		}

		// The flag is static, so only the first resume in the process skips JNILib.onResume;
		// activities recreated later call it on every resume.
		if (has_initialized_completely) {
			Log.w(TAG, "*** Calling JNILib.onResume!");
			JNILib.onResume();
			Log.w(TAG, "*** Done calling JNILib.onResume!");
		} else {
			Log.w(TAG, "*** Not calling JNILib.onResume, this is the first time for this application.");
			has_initialized_completely = true;
		}

		if (JNIChartboost.cb != null) {
		    JNIChartboost.cb.onStart(this);
		}

		if (mAdManager != null) {
			mAdManager.onResume();
		}
	}

	protected void onPause()
	{
		Log.w(TAG, "onPause " + this);
		super.onPause();
		mView.onPause();

		if (main_activity != this) {
			Log.w(TAG, "*** Wrong activity calling onPause " + this);
			return;
		}


		JNILib.onPause();

		if (mAdManager != null) {
			mAdManager.onPause();
		}
	}

	protected void onStop()
	{
		Log.w(TAG, "onStop " + this);
		super.onStop();

		if (main_activity != this) {
			Log.w(TAG, "*** Wrong activity calling onStop " + this);
			return;
		}

		// The IAP manager stops before JNILib.onStop, and JNIChartboost.cb only when it has been
		// set.
		iap_manager_.fakeOnStop();
		JNILib.onStop();
    	if (JNIChartboost.cb != null) {
			JNIChartboost.cb.onStop(this);
		}
	}


	//These are just package-wide hooks for the iap code
	static void iapBuy(String sku, String managedtype)
	{
		Log.w("tf", "iapBuy " + sku + " type " + managedtype);
		if (iap_manager_ != null) {
			iap_manager_.buyStuff(sku, managedtype);
		}
	}

	static void iapRestore()
	{
		Log.w("tf", "iapRestore");
		if (iap_manager_ != null) {
			iap_manager_.restoreTransactions();
		}
	}

	static void iapInternalRestore()
	{
		Log.w("tf", "iapInternalRestore");
		if (iap_manager_ != null) {
			iap_manager_.internalRestoreTransactions();
		}
	}

	static void iapRegisterProductNonconsumable(String sku)
	{
		Log.w("tf", "iapRegisterProductNonconsumable " + sku);
	}

	static void iapRegisterProductConsumable(String sku)
	{
		Log.w("tf", "iapRegisterProductConsumable " + sku);
	}

	// Fingersoft
	//###########

	static void enableFingersoftAds()
	{
		// mAdManager is checked inside the posted task because onDestroy may set it to null before
		// the task runs.
		main_handler.post(new Runnable() { public void run() {
			if (mAdManager != null) {
				mAdManager.enableAds();
			}
		}});
	}

	static void disableFingersoftAds()
	{
		main_handler.post(new Runnable() { public void run() {
			if (mAdManager != null) {
				mAdManager.disableAds();
			}
		}});
	}

	static void askFingersoftRating()
	{
		main_handler.post(new Runnable() { public void run() {
			if (mAdManager != null) {
				mAdManager.askRating();
			}
		}});
	}



	/**
	 * Passes the current main activity, so it depends on onCreate having run.
	 */
	public static String getAndMarkUnprocessedIAPs()
	{
		return InAppPurchaseStore.getAndMarkUnprocessedIAPs(TfActivity.main_activity);
	}



	/**
	 * Tries ANDROID_ID first, rejecting one fixed value, then TelephonyManager.getDeviceId.
	 * Exceptions are swallowed, so the result is "" when neither source yields a value.
	 */
	public static String getAnyDeviceIdHash()
	{
		String ret = "";

		// get ANDROID_ID, if possible
		if (ret.length() == 0) {
				try {
					String r = Settings.Secure.getString(JNILib.context.getContentResolver(), Settings.Secure.ANDROID_ID);
					if (!r.equals("9774d56d682e549c")) {
						ret = r;
					}
				} catch (Exception e) { }
			}


		// otherwise fall back to the hardware device_id, if available
		if (ret.length() == 0) {
			try {
				TelephonyManager tm = (TelephonyManager) JNILib.context.getSystemService(Context.TELEPHONY_SERVICE);
				String r = tm.getDeviceId();

				ret = r == null ? "" : r;
		    } catch (Exception e) { }
		}


		return ret;
	}


	public static void postLocalNotification(String uuid, long duration_seconds, String from, String msg)
	{
		// The ticker text is the message itself.
		String ticker = msg;
		TfNotificationCreator.create(uuid, duration_seconds, from, msg, ticker);
	}

	public static void cancelNotification(String uuid)
	{
		TfNotificationCreator.cancelNotification(uuid);
	}

	public static void cancelAllLocalNotifications()
	{
		TfNotificationCreator.cancelAllLocalNotifications();
	}
}
