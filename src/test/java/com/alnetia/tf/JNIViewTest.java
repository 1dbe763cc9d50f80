/*
 * Robolectric tests that JNIView hands a launched game's renderer callbacks, touches and
 * accelerometer readings to the engine in the expected form and order. Renderer methods are called
 * directly with null GL arguments, as the GL thread would call them.
 */
package com.alnetia.tf;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.Arrays;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class JNIViewTest {
	@Test
	public void rendererInitialisesResizesAndStepsTheEngine() throws Exception {
		TfActivity activity = Game.launch().get();
		Game.clear();

		activity.mView.onSurfaceCreated(null, null);
		activity.mView.onSurfaceChanged(null, 800, 480);
		activity.mView.onDrawFrame(null);

		String files = RuntimeEnvironment.getApplication().getDir("files", 0).toString();
		Locale locale = Locale.getDefault();
		// init sends ApplicationInfo.sourceDir, the files directory as both documents folders, and
		// the default locale. The resize carries a third value, 1.00, beside width and height, and
		// a frame drains touches and keys before step.
		assertEquals(Arrays.asList("init(" + activity.getApplicationInfo().sourceDir + ")",
				"setUserDocumentsDir(" + files + ")", "setApplicationDocumentsDir(" + files + ")",
				"setLocales(" + locale.getLanguage() + ", " + locale.getCountry() + ")",
				"nativeResize(800, 480, 1.00)", "handleTouches()", "handleKeypresses()", "step()"), Game.engine());
	}

	@Test
	public void eachTouchPointerReachesTheEngine() throws Exception {
		TfActivity activity = Game.launch().get();
		Game.clear();
		PointerProperties[] pointers = { new PointerProperties(), new PointerProperties() };
		// MotionEvent pointers need distinct IDs, so the second gets 1 while the first keeps the
		// default 0.
		pointers[1].id = 1;
		PointerCoords[] coords = { new PointerCoords(), new PointerCoords() };
		coords[0].x = 10;
		coords[0].y = 20;
		coords[1].x = 30;
		coords[1].y = 40;

		activity.mView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0));

		// ACTION_MOVE is 2, so both pointers arrive with action 2 and their own coordinates, in
		// pointer order.
		assertEquals(Arrays.asList("touch(0, 2, 10.0, 20.0)", "touch(1, 2, 30.0, 40.0)"), Game.engine());
	}

	@Test
	public void accelerometerReachesTheEngineOnlyWhileResumed() throws Exception {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager shadowSensors = shadowOf(sensors);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The accelerometer must be added before launch, since onResume looks up the default one
		// to register for.
		shadowSensors.addSensor(accelerometer);
		ActivityController<? extends TfActivity> game = Game.launch();
		Game.clear();

		shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 1, 2, 9.5f }).build());
		game.pause();
		shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 3, 3, 3 }).build());

		// The reading sent after pause is lost, as onPause removed the listener.
		assertEquals(Arrays.asList("accelerometer(1.00, 2.00, 9.50)", "onPause()"), Game.engine());
	}
}
