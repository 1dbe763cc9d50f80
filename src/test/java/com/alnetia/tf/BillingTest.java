/*
 * Robolectric tests of the purchase bridge in TfActivity, run against a billing API whose result
 * for each buy is set by setBillingResultForTest, plus the exit dialog and the more-games toast.
 * Purchases reach the engine as "sku result," entries that getAndMarkUnprocessedIAPs returns once
 * and then no more.
 */
package com.alnetia.tf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import cn.cmgame.billing.api.GameInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	private static final String BANANAS = "benjibananas.double.bananas";
	private static final String LIFE = "benjibananas.extralife";
	private TfActivity activity;

	@Before
	public void launch() throws Exception {
		activity = Game.launch().get();
		TfActivity.getAndMarkUnprocessedIAPs();
	}

	@After
	public void unpaid() {
		// Result 2 is the one the first test buys under and gets "fail" for; setting it back after
		// each test keeps result 1 from carrying over.
		GameInterface.setBillingResultForTest(2);
	}

	@Test
	public void unpaidBuyFailsAndIsHandedOverOnce() {
		TfActivity.iapBuy(BANANAS, "managed");

		assertEquals(BANANAS + " fail,", TfActivity.getAndMarkUnprocessedIAPs());
		assertEquals("", TfActivity.getAndMarkUnprocessedIAPs());
		// A failed buy marks nothing as processed: the "skus" entry exists but is empty.
		assertEquals("", activity.getSharedPreferences("iap_processed", 0).getString("skus", null));
	}

	@Test
	public void paidManagedBuyIsOwnedAndRestoredAfterARestart() throws Exception {
		GameInterface.setBillingResultForTest(1);
		TfActivity.iapBuy(BANANAS, "managed");
		GameInterface.setBillingResultForTest(2);
		// Both managed buys are queued as "buy", the second even with the result back at 2.
		TfActivity.iapBuy(BANANAS, "managed");
		assertEquals(BANANAS + " buy," + BANANAS + " buy,", TfActivity.getAndMarkUnprocessedIAPs());

		Game.launch();
		TfActivity.iapInternalRestore();
		// After the relaunch, the two restore calls together queue the owned item only once.
		TfActivity.iapRestore();

		assertEquals(BANANAS + " buy,", TfActivity.getAndMarkUnprocessedIAPs());
	}

	@Test
	public void cancelledAndRepeatedUnmanagedBuysAreNotOwned() {
		GameInterface.setBillingResultForTest(3);
		TfActivity.iapBuy(BANANAS, "managed");
		GameInterface.setBillingResultForTest(1);
		TfActivity.iapBuy(LIFE, "unmanaged");
		TfActivity.iapBuy(LIFE, "unmanaged");
		TfActivity.getAndMarkUnprocessedIAPs();
		// Neither the cancelled buy under result 3 nor the unmanaged ones come back on restore,
		// and a "consumable" type throws.
		TfActivity.iapInternalRestore();

		assertEquals("", TfActivity.getAndMarkUnprocessedIAPs());
		assertThrows(RuntimeException.class, () -> TfActivity.iapBuy(LIFE, "consumable"));
	}

	@Test
	public void processedOrdersSurviveAReloadAndMatchWholeIds() {
		InAppPurchaseStore.markAsProcessed(activity, "12");
		// Clearing mLoaded makes the lookup read the saved IDs again, where "1" must not match
		// "12".
		InAppPurchaseStore.mLoaded = false;

		assertTrue(InAppPurchaseStore.isOrderProcessed(activity, "12"));
		assertFalse(InAppPurchaseStore.isOrderProcessed(activity, "1"));
	}

	@Test
	public void exitAsksAndOnlyConfirmFinishesTheGame() {
		JNILib.system_deactivate_task();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Game.idle();
		assertFalse(activity.isFinishing());

		JNILib.system_deactivate_task();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Game.idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void moreGamesAreShownOnTheMainThread() {
		TalraTor.showMoreApps();
		assertEquals(null, ShadowToast.getLatestToast());

		Game.idle();
		assertEquals("More games", ShadowToast.getTextOfLatestToast());
	}
}
