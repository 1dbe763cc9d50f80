/*
 * Connects the game to the GameInterface billing library and the AutoUpdate service: activation at
 * startup, exit confirmation, the more-games screen, the audio setting, auto update and in-app
 * purchases. A purchase maps the game's IAP name to a billing index through sku2iap. It then
 * either reports an already-owned managed item straight to InAppPurchaseStore or starts doBilling,
 * whose callback reports success, failure or cancel. Restore walks every table entry and reports
 * those whose activate flag is set.
 */
package com.alnetia.tf;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import cn.cmgame.billing.api.GameInterface;

import com.talrator.services.AutoUpdate;
import com.talrator.services.utils;
import com.alnetia.benjibananasmygamez.R;

public class TalraTor
{
	/**
	 * productid and vendorid go to both utils.Activate and AutoUpdate.onCreate; currentversion and
	 * apkname go only to AutoUpdate.
	 */
	static final String productid = "bjbananas";
	static final String vendorid = "alnetia";
	static final float currentversion = 1.12f;
	static final String apkname = "BenjiBananasTalraTor.apk";


	public static void initializeApp(Activity me)
	{
       	GameInterface.initializeApp(me);

		utils.Activate(me.getApplicationContext(), vendorid, productid);
    }

	/**
	 * Reads TfActivity.main_activity, so it needs TfActivity.onCreate to have run. On confirm the
	 * main activity is finished; on cancel only a log line is written.
	 */
	public static void maybeQuit()
	{
		GameInterface.GameExitCallback exitCallback = new GameInterface.GameExitCallback() {
				public void onConfirmExit() {
					Log.d("tf", "game is actual exit...");
					TfActivity.main_activity.finish();
				}
				public void onCancelExit() {
					Log.d("tf", "onCancelExit.");
				}
		};
		Log.d("tf", "asking user if we should quit.");
		GameInterface.exit(TfActivity.main_activity, exitCallback);
	}

	public static void showMoreApps()
	{
		// Posted to TfActivity.main_handler, so the call runs on that handler's thread whatever
		// thread calls this method.
		TfActivity.main_handler.post(new Runnable() { public void run() {
			GameInterface.viewMoreGames(TfActivity.main_activity);
		}});
	}

	public static boolean isAudioEnabled()
	{
		return GameInterface.isMusicEnabled();
	}


	static AutoUpdate updr;
	/**
	 * A single AutoUpdate is reused across calls, but onCreate is called on it each time.
	 */
	public static void enableAutoUpdate(Application app)
	{
		if (updr == null) {
			updr = new AutoUpdate();
		}
		updr.onCreate(app, R.layout.activity_gameservice, vendorid, productid, apkname, currentversion);
	}


	/**
	 * updr is assigned only in enableAutoUpdate, so that method must have run first.
	 */
	public static void disableAutoUpdate()
	{
		updr.onRelease();
	}


	// In-App Purchasing!
	//###################

    private static final String[][] sku2iap = new String[][] {
        {"benjibananas.double.bananas", "010"},
        {"benjibananas.unlock.bonuses", "011"},
        {"benjibananas.outfit.headninja", "012"},
        {"benjibananas.outfit.headgasmask", "013"},
        {"benjibananas.outfit.headmohawk", "014"},
        {"benjibananas.outfit.gendergirl", "015"},
        {"benjibananas.15000bananas", "016"},
        {"benjibananas.extralife", "017"},
        {"benjibananas.headstart", "018"},
    };

    /**
     * Linear search on the first column that returns the second: "benjibananas.extralife" gives
     * "017". An unknown name gives "invalid_iap_name", which callers pass on unchanged.
     */
    static String getSkuFromIapName(String iapname)
    {
        for (int idx = 0; idx < sku2iap.length; idx++) {
            Log.w("tf", "checking " + sku2iap[idx][0]);
            if (sku2iap[idx][0].equals(iapname)) {
                Log.w("tf", "Found sku " + sku2iap[idx][1]);
                return sku2iap[idx][1];
            }
        }
        return "invalid_iap_name";
    }



	public static void internalBuyStuff(final String iapname, final String mtype)
	{
		Log.w("tf", "internalBuyStuff " + iapname + " " + mtype);
		final boolean isrepeated;
		// "managed" is a one-time purchase and "unmanaged" a repeatable one; any other value
		// throws before any billing starts.
		if (mtype.equals("managed")) {
			isrepeated = false;
		} else if (mtype.equals("unmanaged")) {
			isrepeated = true;
		} else {
			throw new RuntimeException("oops, bad mtype");
		}

		GameInterface.IPayCallback billingCallback = new GameInterface.IPayCallback() {
				public void onResult(int resultCode, String billingIndex, Object obj) {

					// Code 1 counts as success and 2 as failure; every other code is treated as a
					// cancel.
					switch (resultCode) {
						case 1: // success
							if (!isrepeated) {
								// Recording the flag for one-time items lets later buys and
								// restores find them already owned.
								GameInterface.setActivateFlag(billingIndex, true);
							}
							InAppPurchaseStore.addIap(null, iapname);
							Log.w("tf", "OK bought " + billingIndex);
							break;
						case 2: // failure
							InAppPurchaseStore.failIap(null, iapname);
							Log.e("tf", "failed to buy " + billingIndex);
							break;
						default:
							InAppPurchaseStore.cancelIap(null, iapname);
							Log.e("tf", "canceled to buy " + billingIndex);
							break;
					}
				}
		};
		String sku = getSkuFromIapName(iapname);

		// A one-time item that is already flagged is reported to the store again, and the method
		// returns without billing.
		if (!isrepeated) {
			boolean hasbeenpurchased = GameInterface.getActivateFlag(sku);
			if (hasbeenpurchased) {
				InAppPurchaseStore.addIap(null, iapname);
				return;
			}
		}

		String cpParam = null;
		GameInterface.doBilling(TfActivity.main_activity, true, isrepeated,
			sku, cpParam, billingCallback);
	}

	/**
	 * Only adds purchases that are flagged; it never removes anything from the store.
	 */
	private static void internalRestoreStuff(String iapname)
	{
		String sku = getSkuFromIapName(iapname);
		boolean hasbeenpurchased = GameInterface.getActivateFlag(sku);
		if (hasbeenpurchased) {
			InAppPurchaseStore.addIap(null, iapname);
		}
	}

	/**
	 * Every table entry is checked, repeatable items included.
	 */
	public static void internalRestoreTransactions()
	{
		for (int idx = 0; idx < sku2iap.length; idx++) {
			Log.w("tf", "maybe_restore " + sku2iap[idx][0]);
			internalRestoreStuff(sku2iap[idx][0]);
		}
	}
}
