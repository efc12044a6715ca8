/*
 * Reads the accelerometer and maps each reading to one of four screen orientations, telling the
 * listener only when the orientation actually changes. register() starts readings and unregister()
 * stops them. A listener must be set before register(), because onSensorChanged calls it as soon
 * as a change is seen.
 */
package com.alraro.lollicam.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class OrientationSensor implements SensorEventListener {
	public interface OrientationListener {
		void onOrientationChanged(ScreenOrientation prevOrientation, ScreenOrientation orientation);
	}

	public enum ScreenOrientation {
        LANDSCAPE(0),
		REVERSED_PORTRAIT(1),
		REVERSED_LANDSCAPE(2),
		PORTRAIT(3);

		/**
		 * This is the number getOrientation() returns and the saving code compares against.
		 */
		public final int value;

		ScreenOrientation(int value) {
			this.value = value;
		}
	}

	private SensorManager sensorManager = null;
	private OrientationListener orientationListener = null;
	private ScreenOrientation orientation = ScreenOrientation.PORTRAIT;

	public OrientationSensor(Context context) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	public int getOrientation() {
		return orientation.value;
	}

	public void setOrientationListener(OrientationListener orientationListener) {
		this.orientationListener = orientationListener;
	}

	public void register() {
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_UI);
	}

	public void unregister() {
		sensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Starting from the current orientation means a reading below 6.5 in magnitude on both
		// axes keeps it unchanged.
		ScreenOrientation orientation = this.orientation;

		if (event.values[0] >= 6.5)
			orientation = ScreenOrientation.LANDSCAPE;
		else if (event.values[0] <= -6.5)
			orientation = ScreenOrientation.REVERSED_LANDSCAPE;

		// The Y test runs second, so it wins when both axes pass the threshold: x=7, y=7 gives
		// PORTRAIT.
		if (event.values[1] >= 6.5)
			orientation = ScreenOrientation.PORTRAIT;
		else if (event.values[1] <= -6.5)
			orientation = ScreenOrientation.REVERSED_PORTRAIT;

		if (!orientation.equals(this.orientation)) {
			// The listener gets the old value and then the new one, before the field is updated.
			orientationListener.onOrientationChanged(this.orientation, orientation);
			this.orientation = orientation;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}
}
