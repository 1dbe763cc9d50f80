/*
 * Robolectric tests drive the static weibo and utils helpers inside a simulated application and
 * check only what they leave visible: the latest toast text, the package of the next started
 * activity, and returned values.
 */
package com.talrator.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WeiboUtilsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void weiboFollowsSharesAndStartsTheInstalledClient() {
		PackageInfo client = new PackageInfo();
		client.packageName = "com.sina.weibo";
		client.applicationInfo = new ApplicationInfo();
		client.applicationInfo.packageName = client.packageName;
		// The package goes into the shadow package manager before Init so that it appears
		// installed for the rest of this test.
		shadowOf(app.getPackageManager()).installPackage(client);
		weibo.Init(app, "key");

		weibo.AddFollow();
		assertEquals("sending...", ShadowToast.getTextOfLatestToast());
		// No file is written at this cache path first; only the toast is checked.
		weibo.ShareToFriend(app.getCacheDir() + "/shot.png");
		assertEquals("sharing...", ShadowToast.getTextOfLatestToast());
		weibo.StartWeiboClient(app);
		assertEquals("com.sina.weibo", shadowOf(app).getNextStartedActivity().getPackage());
	}

	@Test
	public void channelIdDefaultsToZeroAndTheLogoComesFromTheAssets() {
		Bitmap logo = utils.GetLogoBitmap(app);

		assertEquals("0", utils.GetChannelID(app));
		assertEquals(32, logo.getWidth());
	}
}
