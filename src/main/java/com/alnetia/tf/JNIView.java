/*
 * Connects a GLSurfaceView to JNILib. Renderer callbacks on the GL thread initialise the library
 * with the package's source path, pass on each new surface size and step it once per frame.
 * Touches arrive on the UI thread and are passed on under JNILib.inputLock. onDrawFrame holds the
 * same lock while it has the queued input handled, so the two threads take turns with the input.
 * Accelerometer readings are forwarded only while the listener is registered, from onResume to
 * onPause.
 */
package com.alnetia.tf;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game view: its renderer drives the native engine, and touches and the accelerometer go to
 * it.
 */
public class JNIView extends GLSurfaceView implements GLSurfaceView.Renderer, SensorEventListener
{
	private ApplicationInfo appInfo;
	private SensorManager sensorManager;

	public JNIView(Application app, ApplicationInfo appInfo)
	{
		super(app);
		this.appInfo = appInfo;
		sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		setRenderer(this);
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		JNILib.init_lib(appInfo.sourceDir);
	}

	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		JNILib.resize(width, height);
	}

	public void onDrawFrame(GL10 gl)
	{
		// Input queued since the last frame is handed over before the engine steps.
		synchronized(JNILib.inputLock) {
			JNILib.handleTouches();
			JNILib.handleKeypresses();
		}
		JNILib.step();
	}

	public boolean onTouchEvent(MotionEvent event)
	{
		synchronized(JNILib.inputLock) {
			for (int i = 0; i < event.getPointerCount(); i++) {
				// Every pointer is sent with its index and the event's one masked action, so a
				// two-finger move gives two touch calls with the same action.
				JNILib.touch(i, event.getActionMasked(), event.getX(i), event.getY(i));
			}
		}
		return true;
	}

	public void onResume()
	{
		super.onResume();
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
	}

	public void onPause()
	{
		sensorManager.unregisterListener(this);
		super.onPause();
	}

	public void onSensorChanged(SensorEvent event)
	{
		JNILib.accelerometer(event.values[0], event.values[1], event.values[2]);
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}
}
