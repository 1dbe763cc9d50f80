/*
 * Robolectric tests of the platform services the engine reaches through JNILib, TfActivity and
 * JNIChartboost: the hidden soft-keyboard field, opening URLs, sharing through installed clients
 * and the media store, local notifications fired by alarms, the device ID, and interstitials. Each
 * test launches the game and clears the engine log, then calls the bridge. It idles the main
 * looper where the work is posted and checks both the Android side and the engine calls.
 */
package com.alnetia.tf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
	private TfActivity activity;
	private Application app;

	@Before
	public void launch() throws Exception {
		activity = Game.launch().get();
		app = RuntimeEnvironment.getApplication();
		Game.clear();
	}

	@Test
	public void keyboardFieldTakesTypedTextAndDoneUntilHidden() {
		JNILib.keyboard_show();
		Game.idle();
		// The field is the last child added to JNILib.root, and its left margin of 10000 px puts
		// it past the right edge of any usual screen while it holds focus for the keyboard.
		EditText field = (EditText) JNILib.root.getChildAt(JNILib.root.getChildCount() - 1);
		assertEquals(10000, ((RelativeLayout.LayoutParams) field.getLayoutParams()).leftMargin);
		assertTrue(field.isFocused());

		field.getText().append("hi");
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		JNILib.keyboard_hide();
		Game.idle();

		assertNull(field.getParent());
		// Typed text reaches the engine as one enterTextOnKeyboard call and the Done action as
		// enterTextOnKeyboardDone, and keyboard_hide detaches the field.
		assertEquals(Arrays.asList("enterTextOnKeyboard(hi, 0, 0, 2)", "enterTextOnKeyboardDone()"), Game.engine());
	}

	@Test
	public void urlOpensInAViewer() {
		JNILib.open_url("http://example.com/more");

		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("http://example.com/more"), intent.getData());
	}

	@Test
	public void sharingGoesToTheInstalledClientWithTheImage() throws Exception {
		// With no activity registered for a text/plain ACTION_SEND, both checks are false and
		// tweet starts nothing, even with text and a URL.
		assertFalse(JNILib.canTweet());
		assertFalse(JNILib.canShareOnFacebook());
		JNILib.tweet("hi", "http://u", "");
		assertNull(shadowOf(app).getNextStartedActivity());

		for (String pkg : new String[] { "com.twitter.android", "com.facebook.katana" }) {
			ResolveInfo client = new ResolveInfo();
			client.activityInfo = new ActivityInfo();
			client.activityInfo.packageName = pkg;
			// Each client package is made to resolve a text/plain ACTION_SEND, which is what the
			// can-share checks and the share calls look for.
			shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), client);
		}
		// The host's media store, as it takes a file from an app of this target SDK: on the external
		// volume only, as apps may not write to the internal one.
		final List<ContentValues> registered = new ArrayList<ContentValues>();
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) { return null; }
			public String getType(Uri uri) { return null; }
			public int delete(Uri uri, String selection, String[] args) { return 0; }
			public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
			public Uri insert(Uri uri, ContentValues values) {
				if (uri.getPathSegments().get(0).equals("internal")) {
					throw new UnsupportedOperationException("Writing to internal storage is not supported.");
				}
				registered.add(values);
				// Each insert gets the next number as row ID, so the first shared image gets 1 and
				// the second gets 2.
				return ContentUris.withAppendedId(uri, registered.size());
			}
		});
		File image = new File(app.getCacheDir(), "shot.png");
		Files.write(image.toPath(), new byte[] { 1 });
		assertTrue(JNILib.canTweet());
		// The two shares run in this order, each registering the same image file in the media
		// store.
		JNILib.tweet("My score", "http://u", image.getPath());
		JNILib.shareOnFacebook("My score", "http://u", image.getPath());

		// getNextStartedActivity returns the latest start first, so this is the second share; it
		// carries the URL alone as text, the image's row ID 2 as stream and an image/png type.
		Intent facebook = shadowOf(app).getNextStartedActivity();
		assertEquals("com.facebook.katana", facebook.getPackage());
		assertEquals("http://u", facebook.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("image/png", facebook.getType());
		assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 2), facebook.getParcelableExtra(Intent.EXTRA_STREAM));
		Intent tweet = shadowOf(app).getNextStartedActivity();
		assertEquals("com.twitter.android", tweet.getPackage());
		// The first share joins message and URL with one space and points to row ID 1.
		assertEquals("My score http://u", tweet.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), tweet.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals(image.getAbsolutePath(), registered.get(0).getAsString(MediaStore.Images.Media.DATA));
		assertEquals("image/png", registered.get(0).getAsString(MediaStore.Images.Media.MIME_TYPE));
	}

	@Test
	public void notificationFiresAfterItsDelayAndCancelsOneOrAll() throws Exception {
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		long before = System.currentTimeMillis();
		// Delays are in seconds: 60 becomes a trigger time 60000 ms after posting, bounded here by
		// the clock before posting and after the check.
		TfActivity.postLocalNotification("u1", 60, "Benji", "Come back");
		TfActivity.postLocalNotification("u2", 120, "Benji", "Bananas wait");

		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			// The test fires every alarm's PendingIntent itself and then idles, so both
			// notifications are shown.
			alarm.operation.send();
		}
		Game.idle();
		ShadowAlarmManager.ScheduledAlarm first = shadowOf(alarms).getScheduledAlarms().get(0);
		assertTrue(first.getTriggerAtMs() >= before + 60000 && first.getTriggerAtMs() <= System.currentTimeMillis() + 60000);
		// Each notification is found under its own ID as tag with number 1, and its tap opens the
		// launcher activity.
		Notification shown = shadowOf(notifications).getNotification("u1", 1);
		assertEquals("Benji", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Come back", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("com.alnetia.benjibananasmygamez.JNIActivity", shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

		// Cancelling "u1" removes both its notification and its alarm, leaving one of each for
		// "u2"; cancelAllLocalNotifications then clears every notification.
		TfActivity.cancelNotification("u1");
		assertNull(shadowOf(notifications).getNotification("u1", 1));
		assertEquals(1, shadowOf(notifications).size());
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
		TfActivity.cancelAllLocalNotifications();
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void deviceIdIsAndroidIdElseTelephonyIdElseEmpty() {
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// With no Android ID and no telephony ID set, the result is the empty string.
		assertEquals("", TfActivity.getAnyDeviceIdHash());

		shadowOf(phone).setDeviceId("356938035643809");
		// With this Android ID value stored, the telephony ID is returned instead; with the other
		// value below, the Android ID itself is returned.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		assertEquals("356938035643809", TfActivity.getAnyDeviceIdHash());

		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "b1c2d3e4f5a6b7c8");
		assertEquals("b1c2d3e4f5a6b7c8", TfActivity.getAnyDeviceIdHash());
	}

	@Test
	public void chartboostInterstitialIsCachedShownAndItsButtonsReachTheEngine() {
		// Clearing cb makes chartboostCreate build the object again, as on a fresh start.
		JNIChartboost.cb = null;
		JNIChartboost.chartboostCreate("app", "signature");
		// The engine may ask and show before the posted create has run.
		assertFalse(JNIChartboost.chartboostHasCachedInterstitial("Default"));
		JNIChartboost.chartboostShowInterstitial("Default");
		JNIChartboost.chartboostStartSession();
		JNIChartboost.chartboostCacheInterstitial("Default");
		Game.idle();
		// Only the location that was cached reports a cached interstitial.
		assertTrue(JNIChartboost.chartboostHasCachedInterstitial("Default"));
		assertFalse(JNIChartboost.chartboostHasCachedInterstitial("Other"));

		// The interstitial is shown as an alert dialog: the negative button closes it and the
		// positive button clicks it, and each is followed by a dismiss call for the same location.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		JNIChartboost.chartboostShowInterstitial("Default");
		Game.idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Game.idle();

		assertEquals(Arrays.asList("tfChartboostDidCloseInterstitial(Default)", "tfChartboostDidDismissInterstitial(Default)",
				"tfChartboostDidClickInterstitial(Default)", "tfChartboostDidDismissInterstitial(Default)"), Game.engine());
	}
}
