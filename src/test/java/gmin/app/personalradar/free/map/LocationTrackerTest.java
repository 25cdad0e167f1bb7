/*
 * Follows one GPS fix and one compass reading through the location code. LocationTracker takes the
 * fix and stores the magnetic declination in the config database. A rotation-vector event sent to
 * a live LocTrackerAct then reaches HeadingTracker, whose heading the radar drawing uses as its
 * turn. The declination read back in the first half sets the heading expected in the second, so
 * the halves must run in this order.
 */
package gmin.app.personalradar.free.map;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import app.db.ConfigDatabase;
import gmin.app.personalradar.free.R;
import radar.HeadingTracker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A GPS fix reaches LocationTracker (last location, stored declination); a compass
 * reading reaches HeadingTracker, which turns the radar on the radar screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationTrackerTest
{
	@Test
	public void gpsFixStoresLocationAndDeclinationAndCompassTurnsTheRadar()
	{
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		new ConfigDatabase(app).initialize();

		// the tracker as the start button runs it, in a fresh process (its LocationManager not yet taken)
		LocationTracker.locationManager = null;
		LocationTracker tracker = new LocationTracker();
		tracker.start(app);
		// The fix must be simulated between startUpdates and stopUpdates to be delivered.
		tracker.startUpdates();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(54.35);
		fix.setLongitude(18.65);
		fix.setAltitude(120);
		shadowOf(lm).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		tracker.stopUpdates();

		assertEquals(54.35, LocationTracker.getLastLocation().getLatitude(), 1e-9);
		assertEquals(18.65, LocationTracker.getLastLocation().getLongitude(), 1e-9);
		// The altitude of 120 is not carried into the stored last location, which reports 0.
		assertEquals(0, LocationTracker.getLastLocation().getAltitude(), 0);
		float declination = Float.parseFloat(ConfigDatabase.getConfigValue(app, app.getString(R.string.appCfg_GpsTrueNortFix)));
		// Compared with Android's GeomagneticField at the same point and time, within 0.05
		// degrees.
		assertEquals(new GeomagneticField(54.35f, 18.65f, 120f, System.currentTimeMillis()).getDeclination(), declination, 0.05f);

		// the phone's rotation sensor; the radar screen starts HeadingTracker with that declination
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
		shadowOf(sm).addSensor(rotation);
		LocTrackerAct act = Robolectric.buildActivity(LocTrackerAct.class).setup().get();

		// the phone turned to a magnetic azimuth of 37 degrees (a turn of -37 about the vertical axis)
		double half = Math.toRadians(-37) / 2;
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
				.setValues(new float[] {0, 0, (float) Math.sin(half), (float) Math.cos(half)}).build());
		// The heading is the negated true azimuth; for example, with a declination of 6.2, 37 +
		// 6.2 = 43.2 rounds to 43, so -43 is expected.
		int heading = -Math.round(37 + declination);
		assertEquals(heading, HeadingTracker.getHeading(), 0);

		// the announcement makes the screen draw a new radar, turned by the heading
		shadowOf(Looper.getMainLooper()).idle();
		// Idling first lets drawRadarOf see the redraw the announcement posted.
		assertEquals(Float.valueOf(heading), RadarCanvas.drawRadarOf(act).turn);
	}
}
