/*
 * Robolectric tests of the update service against a local UpdateServer: first-start activation,
 * the waiting-time, network and version checks that gate an update, downloading and decoding a
 * newer package, and the yes/no prompts. The JVM proxy properties route the service's HTTP and
 * HTTPS requests to that server whatever host it names. The "TalraTor" preferences keep the
 * first-run time under "FTR" and the last check under "Previous".
 */
package com.talrator.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.ProgressBar;

import com.alnetia.benjibananasmygamez.R;
import com.alnetia.tf.Game;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	private static final long DAY = 24L * 3600 * 1000;
	@Rule public TemporaryFolder site = new TemporaryFolder();
	private UpdateServer server;
	private Application app;
	private SharedPreferences prefs;

	@Before
	public void startServer() throws Exception {
		// The server is given the temporary folder the tests publish into and the trust-store file
		// the JVM runs with; its two ports are read back for the proxy settings.
		server = new UpdateServer(0, 0, site.getRoot(), new File(System.getProperty("javax.net.ssl.trustStore")));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(server.port()));
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", Integer.toString(server.tlsPort()));
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("TalraTor", Context.MODE_PRIVATE);
	}

	@After
	public void stopServer() throws Exception {
		// Clearing the proxies after each test keeps later tests in the same JVM from sending
		// requests to the stopped server.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
		server.stop();
	}

	private byte[] publish(String version, byte[] apk) throws Exception {
		File folder = new File(site.getRoot(), "IGApps/bjbananas/alnetia");
		folder.mkdirs();
		Files.write(new File(folder, "update.htm").toPath(), (version + "\r\nBenji.apk").getBytes("UTF-8"));
		Files.write(new File(folder, "Benji.apk").toPath(), apk);
		return apk;
	}

	private static byte[] apk() {
		byte[] apk = new byte[3000];
		for (int i = 0; i < apk.length; i++) {
			// Each byte is i × 7 cut to 8 bits, e.g. i = 40 gives 280, stored as 24, so the 3000
			// bytes vary.
			apk[i] = (byte) (i * 7);
		}
		return apk;
	}

	private void onWifi(boolean wifi) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
	}

	private Intent nextStartedActivity(long seconds) throws Exception {
		for (long end = System.currentTimeMillis() + seconds * 1000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			Intent intent = shadowOf(app).getNextStartedActivity();
			if (intent != null) {
				return intent;
			}
		}
		return null;
	}

	private static void click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		Game.idle();
	}

	private TalraTorService service() {
		// The service is told it is version 1.12, so the tests expect only 1.13 to count as newer.
		return new TalraTorService(app, "https://updates.example/", "bjbananas", "alnetia", "Benji.apk", 1.12f, R.layout.activity_gameservice);
	}

	@Test
	public void firstStartActivatesAtTheServerAndRecordsTheFirstRun() throws Exception {
		Game.launch();
		Game.await(() -> !server.activations().isEmpty());
		Game.launch();
		CountDownLatch queued = new CountDownLatch(1);
		// The serial executor runs tasks in order, so once this no-op has run, any AsyncTask the
		// second launch queued with execute has finished and its request would show.
		AsyncTask.SERIAL_EXECUTOR.execute(queued::countDown);
		queued.await(5, TimeUnit.SECONDS);

		assertEquals(Arrays.asList("vendor=alnetia&product=bjbananas&channel=0"), server.activations());
		assertTrue(prefs.contains("FTR"));
		assertFalse(prefs.contains("Previous"));
	}

	@Test
	public void startPastTheWaitingTimesDownloadsANewerPackageForTheInstaller() throws Exception {
		byte[] apk = publish("1.13", apk());
		// A first run 91 days back, activation already marked, and Wi-Fi make this launch check
		// for an update.
		prefs.edit().putString("FTR", Long.toString(System.currentTimeMillis() - 91 * DAY)).putInt("Activated", 1).commit();
		onWifi(true);

		Game.launch();
		Intent prompt = nextStartedActivity(15);
		assertEquals(TalraTorCenterActivity.class.getName(), prompt.getComponent().getClassName());
		assertTrue(prefs.contains("Previous"));
		Activity center = Robolectric.buildActivity(TalraTorCenterActivity.class, prompt).setup().get();
		// Accepting starts the download. Once the installer intent appears, the saved file must
		// match the published bytes, and the progress bar's maximum must reach the package size
		// while the prompt finishes.
		click(DialogInterface.BUTTON_POSITIVE);

		Intent install = nextStartedActivity(10);
		// Downloads from the prompt are saved under this name, not under the published "Benji.apk"
		// that downloadUpgradeApk keeps below.
		File downloaded = new File(Environment.getExternalStorageDirectory(), "download/BenjiBananasTalraTor.apk");
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(downloaded.getPath(), install.getData().getPath());
		assertArrayEquals(apk, Files.readAllBytes(downloaded.toPath()));
		ProgressBar progress = (ProgressBar) center.findViewById(R.id.progressBar1);
		Game.await(() -> progress.getMax() == apk.length && center.isFinishing());
	}

	@Test
	public void waitingTimesNetworkAndServerVersionHoldBackTheUpdate() throws Exception {
		long now = System.currentTimeMillis();
		// mode, days (release) or minutes (debug) since the first run and the last update, Wi-Fi, checks for an update
		String[][] starts = { { "release", "89", null, "true", "false" }, { "release", "91", "6", "true", "false" },
				{ "release", "91", null, "false", "false" }, { "release", "91", "8", "true", "true" },
				{ "debug", "60", null, "true", "true" }, { "debug", "90", "60", "true", "true" }, { "debug", "90", "1", "true", "false" } };
		// Traced from the rows, in release mode 89 days since the first run is too soon and 91 is
		// enough. There, a check 6 days back blocks and one 8 days back does not, and mobile data
		// blocks. In debug mode, counted in minutes, 60 is enough, and a check 1 minute back
		// blocks while one 60 minutes back does not.
		for (String[] start : starts) {
			boolean debug = start[0].equals("debug");
			long unit = debug ? 60000 : DAY;
			// A day in release mode or a minute in debug mode, times the row's count, is taken off
			// now to backdate the stored times; a row with no last check stores "-1".
			SharedPreferences.Editor editor = prefs.edit().putString("FTR", Long.toString(now - Long.parseLong(start[1]) * unit));
			editor.putString("Previous", start[2] == null ? "-1" : Long.toString(now - Long.parseLong(start[2]) * unit)).commit();
			onWifi(Boolean.parseBoolean(start[3]));
			AutoUpdate update = new AutoUpdate(debug);
			update.onCreate(app, R.layout.activity_gameservice, "alnetia", "bjbananas", "Benji.apk", 1.12f);
			update.mUpgradeTaskTimer.cancel();

			boolean checked = Long.parseLong(prefs.getString("Previous", "-1")) >= now;
			assertEquals(Arrays.toString(start), Boolean.parseBoolean(start[4]), checked);
		}
		// The same instance checks again once the debug mode's two minutes have passed.
		AutoUpdate again = new AutoUpdate(true);
		prefs.edit().putString("Previous", "-1").commit();
		again.onCreate(app, R.layout.activity_gameservice, "alnetia", "bjbananas", "Benji.apk", 1.12f);
		// Setting "Previous" back between the two calls means the value read afterwards can only
		// come from the second call checking.
		prefs.edit().putString("Previous", Long.toString(now - 3 * 60000)).commit();
		again.onCreate(app, R.layout.activity_gameservice, "alnetia", "bjbananas", "Benji.apk", 1.12f);
		again.mUpgradeTaskTimer.cancel();
		assertTrue(Long.parseLong(prefs.getString("Previous", "-1")) >= now);

		// An equal and a lower server version both count as no update, and neither starts a
		// prompt.
		publish("1.12", apk());
		assertFalse(service().isUpdateAvailable());
		publish("1.0", apk());
		assertFalse(service().isUpdateAvailable());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void encodedPackageIsDecodedToTheOriginalBytes() throws Exception {
		byte[] apk = apk();
		byte[] key = { 0x13, 0x5a, (byte) 0xc4, 0x7e };
		byte[] encoded = new byte[8 + apk.length];
		System.arraycopy("IGEP".getBytes("US-ASCII"), 0, encoded, 0, 4);
		System.arraycopy(key, 0, encoded, 4, 4);
		for (int i = 0; i < apk.length; i++) {
			// The file holds a four-byte ASCII marker, the four-byte key, then each package byte
			// XORed with key[i % 4], e.g. i = 5 uses key[1].
			encoded[8 + i] = (byte) (apk[i] ^ key[i % 4]);
		}
		publish("1.13", encoded);
		TalraTorService service = service();

		assertTrue(service.isUpdateAvailable());
		assertTrue(service.downloadUpgradeApk());
		// downloadUpgradeApk is expected to drop the eight header bytes and XOR again, saving the
		// original bytes under the published name.
		assertArrayEquals(apk, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "download/Benji.apk").toPath()));
	}

	@Test
	public void promptsAnswerYesOrNo() {
		Intent upgrade = new Intent(app, UpgradeActivity.class);
		for (String answer : new String[] { "y", "n" }) {
			Activity activity = Robolectric.buildActivity(UpgradeActivity.class, upgrade).setup().get();
			click(answer.equals("y") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
			// Each answer comes back as "y" or "n" in the result's "Result" extra, and the prompt
			// finishes either way.
			assertEquals(answer, shadowOf(activity).getResultIntent().getStringExtra("Result"));
			assertTrue(activity.isFinishing());
		}

		// The centre prompt takes its layout resource ID as a string extra; declining finishes it
		// and starts nothing.
		Intent center = new Intent(app, TalraTorCenterActivity.class).putExtra("VIEWRESID", Integer.toString(R.layout.activity_gameservice));
		Activity activity = Robolectric.buildActivity(TalraTorCenterActivity.class, center).setup().get();
		click(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
