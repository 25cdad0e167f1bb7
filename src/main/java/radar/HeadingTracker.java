/*
 * Turns sensor readings into a compass heading for the radar. start reads the stored declination
 * and registers one listener, on the rotation-vector sensor if present, else on the accelerometer
 * and magnetometer together. Each reading becomes a rotation matrix and then an azimuth, and a
 * changed whole-degree heading is stored in a static field and broadcast. stop unregisters the
 * listener, and getHeading can be read without an instance.
 */
package radar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import gmin.app.personalradar.free.R;

import app.db.ConfigDatabase;

/**
 * Compass heading for the radar drawing. The heading is minus the true azimuth in whole degrees,
 * so north on the radar matches north on the ground; each change is announced with the
 * "gmin.app.confquesttions.LOCUPDT" local broadcast.
 */
public class HeadingTracker
{
	/**
	 * Static so RadarView can read it through getHeading without a reference. It is shared by
	 * every instance and kept across stop and start.
	 */
	private static float heading = 0;

	private final Context context;
	/**
	 * Sensor callbacks run on this handler's thread.
	 */
	private final Handler handler;
	private SensorManager sensorManager;
	// declination stored by LocationTracker, added to the magnetic azimuth
	private float declination = 0;

	/**
	 * Reused on every event; the 3x3 rotation matrix is the form getOrientation reads.
	 */
	private final float[] rotationMatrix = new float[9];
	private final float[] orientation = new float[3];
	/**
	 * Last readings from each sensor of the pair; both must have arrived before a matrix can be
	 * made.
	 */
	private float[] gravity = null;
	private float[] geomagnetic = null;

	private final SensorEventListener listener = new SensorEventListener()
	{
		@Override
		public void onSensorChanged(SensorEvent event)
		{
			switch (event.sensor.getType())
			{
				case Sensor.TYPE_ROTATION_VECTOR:
					SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
					break;
				case Sensor.TYPE_ACCELEROMETER:
					// The system may reuse event.values, so a copy is kept to pair with the other
					// sensor's next event.
					gravity = event.values.clone();
					if (geomagnetic == null
							|| !SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic)) return;
					break;
				case Sensor.TYPE_MAGNETIC_FIELD:
					geomagnetic = event.values.clone();
					if (gravity == null
							|| !SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic)) return;
					break;
				default:
					return;
			}
			SensorManager.getOrientation(rotationMatrix, orientation);
			// orientation[0] is the magnetic azimuth in radians, from -π to π. Example: -10.3°
			// with a declination of 2.0 gives -8.3, which rounds to -8, so the heading becomes 8.
			float trueAzimuth = (float) Math.toDegrees(orientation[0]) + declination;
			float newHeading = -Math.round(trueAzimuth);
			// Only a change of a whole degree sends a broadcast, which limits redraws.
			if (newHeading == heading) return;
			heading = newHeading;
			LocalBroadcastManager.getInstance(context)
					.sendBroadcast(new Intent("gmin.app.confquesttions.LOCUPDT"));
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy)
		{
		}
	};

	public HeadingTracker(Activity activity, Handler handler)
	{
		// The application context outlives the activity, so the listener's broadcasts do not keep
		// the activity alive.
		this.context = activity.getApplicationContext();
		this.handler = handler;
	}

	/**
	 * Uses the rotation-vector sensor, or else the accelerometer with the magnetic field sensor.
	 * Without them no heading arrives and getHeading keeps its last value.
	 */
	public void start(Activity activity)
	{
		try
		{
			// A missing or unreadable stored value leaves declination as it was, which is 0 on the
			// first start.
			declination = Float.parseFloat(ConfigDatabase.getConfigValue(activity,
					activity.getString(R.string.appCfg_GpsTrueNortFix)));
		}
		catch (Exception ignored)
		{
		}
		sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor rotation = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
		if (rotation != null)
		{
			// When the rotation vector is present, the other two sensors are not registered.
			sensorManager.registerListener(listener, rotation, SensorManager.SENSOR_DELAY_UI, handler);
			return;
		}
		Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetic = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		if (accelerometer != null && magnetic != null)
		{
			sensorManager.registerListener(listener, accelerometer, SensorManager.SENSOR_DELAY_UI, handler);
			sensorManager.registerListener(listener, magnetic, SensorManager.SENSOR_DELAY_UI, handler);
		}
	}

	public void stop()
	{
		if (sensorManager != null) sensorManager.unregisterListener(listener);
	}

	/**
	 * Rotation for RadarView in degrees: minus the true azimuth.
	 */
	public static float getHeading()
	{
		return heading;
	}
}
