/*
 * Stand-in for the billing library's GameInterface, which can't be had: only the members that
 * TalraTor calls. It answers every purchase as unpaid; only a test's own call makes it answer paid.
 */
package cn.cmgame.billing.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

public class GameInterface {
	public interface GameExitCallback {
		void onConfirmExit();
		void onCancelExit();
	}

	public interface IPayCallback {
		void onResult(int resultCode, String billingIndex, Object obj);
	}

	private static Activity activity;
	// 2 is the library's "failed" result: nothing is ever paid here.
	private static int billingResult = 2;

	public static void initializeApp(Activity me) {
		activity = me;
	}

	private static SharedPreferences flags() {
		return activity.getPreferences(Context.MODE_PRIVATE);
	}

	public static boolean getActivateFlag(String billingIndex) {
		return flags().getBoolean(billingIndex, false);
	}

	public static void setActivateFlag(String billingIndex, boolean flag) {
		flags().edit().putBoolean(billingIndex, flag).commit();
	}

	public static void doBilling(Context ctx, boolean useSms, boolean isRepeated, String billingIndex, String cpParam, IPayCallback callback) {
		Log.w("tf", "billing stand-in: " + billingIndex + " answers " + billingResult);
		callback.onResult(billingResult, billingIndex, null);
	}

	/**
	 * For a test's own use only: the result that doBilling answers with.
	 */
	public static void setBillingResultForTest(int result) {
		billingResult = result;
	}

	public static void exit(Activity me, final GameExitCallback callback) {
		AlertDialog dialog = new AlertDialog.Builder(me).create();
		dialog.setMessage("Exit?");
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Exit", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int which) {
				callback.onConfirmExit();
			}
		});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int which) {
				callback.onCancelExit();
			}
		});
		dialog.show();
	}

	public static void viewMoreGames(Context ctx) {
		Toast.makeText(ctx, "More games", Toast.LENGTH_SHORT).show();
	}

	public static boolean isMusicEnabled() {
		return true;
	}
}
