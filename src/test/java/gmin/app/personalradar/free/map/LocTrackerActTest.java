/*
 * Tests the radar screen LocTrackerAct against stored peers and POIs. Each test writes rows into
 * the peer database and opens the screen, then feeds a GPS fix at 53.0, 18.5 through the shadow
 * LocationManager. It then reads the peer list, the range label, the stored config and what
 * RadarCanvas.drawRadarOf records of the drawing. setUp grants location, enables GPS and
 * initialises the config database before each test so the screen finds its settings. Peers differ
 * from the user only in latitude, so every distance lies due north.
 */
package gmin.app.personalradar.free.map;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.db.ConfigDatabase;
import app.db.PeerDbHelper;
import app.db.PeerRecord;
import app.db.PeerTable;
import app.db.PoiTable;
import gmin.app.personalradar.free.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The radar screen; its range tables in km and mi; a POI due north is drawn above the centre.
 */
@RunWith(RobolectricTestRunner.class)
public class LocTrackerActTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * This shadowed LocationManager is the one the screen registers with, so simulateLocation here
	 * reaches it.
	 */
	private final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

	@Before
	public void setUp()
	{
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		new ConfigDatabase(app).initialize();
	}

	/** What the radar stores for a peer it heard from: found flag and position (the user stands at 53.0, 18.5). */
	private void peer(String name, int found, double lat)
	{
		PeerDbHelper db = new PeerDbHelper(app);
		// Every peer with a matching name changes; longitude is always 18.5, the user's own.
		for (PeerRecord r : PeerTable.getAllPeers(app, db))
			if (name.equals(r.getValues().getAsString(app.getString(R.string.tc_peer_name))))
			{
				ContentValues cv = new ContentValues();
				cv.put(app.getString(R.string.tc_peer_found_flag), found);
				cv.put(app.getString(R.string.tc_peer_gpsLat), lat);
				cv.put(app.getString(R.string.tc_peer_gpsLon), 18.5);
				PeerTable.updatePeer(r.getPeerId(), cv, app, db);
			}
		db.close();
	}

	private LocTrackerAct openWithFix()
	{
		LocTrackerAct act = Robolectric.buildActivity(LocTrackerAct.class).setup().get();
		fix();
		return act;
	}

	/** A GPS fix at 53.0, 18.5, 5 s after the last (the screen asks for one every 4 s). */
	private void fix()
	{
		// Moving the clock 5 s before each fix keeps successive fixes more than the 4 s apart
		// noted above.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(53.0);
		fix.setLongitude(18.5);
		// Stamped with the current elapsed time so the fix reads as fresh.
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(fix);
		// Idling delivers the fix and runs whatever redraw it triggers.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The peer rows: "name distance". */
	private static List<String> rows(Activity act)
	{
		List<String> rows = new ArrayList<>();
		ViewGroup list = act.findViewById(R.id.peersList_ll);
		for (int i = 0; i < list.getChildCount(); i++)
		{
			ViewGroup row = (ViewGroup) list.getChildAt(i);
			// Each row must hold name and distance as its first two children, both TextViews.
			rows.add(((TextView) row.getChildAt(0)).getText() + " " + ((TextView) row.getChildAt(1)).getText());
		}
		return rows;
	}

	private static String range(Activity act)
	{
		return ((TextView) act.findViewById(R.id.rangeValue_tv)).getText().toString();
	}

	private String config(int key)
	{
		return ConfigDatabase.getConfigValue(app, app.getString(key));
	}

	@Test
	public void radarListsFoundPeersWithDistancesStepsItsRangeAndHidesLabels()
	{
		peer("Han Solo", 1, 53.0042);      // about 467 m north
		peer("Darth Vader", 1, 53.03);     // about 3.34 km north
		LocTrackerAct act = openWithFix();
		// 0.0042 degrees is shown as 465 m; 0.03 degrees is shown with one decimal in km.
		assertEquals(List.of("Han Solo 465 m", "Darth Vader " + String.format("%.1f", 3.3) + " km"), rows(act));

		// range: starts at the table's first step, + and - walk it, - stops at the first
		assertEquals("50 m", range(act));
		act.findViewById(R.id.rangePlus_btn).performClick();
		assertEquals("200 m", range(act));
		// The range is stored as whole metres.
		assertEquals("200", config(R.string.appCfg_currRdrRange));
		act.findViewById(R.id.rangeMinus_btn).performClick();
		// From 200 m, the first press returns to 50 m, and the second stays there because 50 m is
		// the first step.
		act.findViewById(R.id.rangeMinus_btn).performClick();
		assertEquals("50 m", range(act));
		assertEquals("50", config(R.string.appCfg_currRdrRange));

		// labels: the radar names the found peers ("H.S", "D.V") until the box is cleared
		assertTrue(RadarCanvas.drawRadarOf(act).texts.containsAll(List.of("H.S", "D.V")));
		act.findViewById(R.id.shLabals_cb).performClick();
		assertEquals("0", config(R.string.appCfg_drawPeerNames));
		RadarCanvas radar = RadarCanvas.drawRadarOf(act);
		assertTrue(radar.texts.isEmpty());
		// Range rings are still drawn with labels off, at least five circles.
		assertTrue(radar.circles.size() >= 5);

		// a peer that is no longer found leaves the list on the next fix
		peer("Darth Vader", 0, 53.03);
		// The list is rebuilt from the database only on a fix, hence the new one.
		fix();
		assertEquals(List.of("Han Solo 465 m"), rows(act));
	}

	@Test
	public void imperialRangeTableAndDistancesInYardsAndMiles()
	{
		// Distance unit "1" switches the screen to yards and miles.
		ConfigDatabase.setConfigValue(app, app.getString(R.string.appCfg_distanceUnit), "1");
		peer("Han Solo", 1, 53.0042);
		peer("Darth Vader", 1, 53.03);
		LocTrackerAct act = openWithFix();
		// About 467 m shows as 510 yd; about 3.34 km shows as 2.1 mi.
		assertEquals(List.of("Han Solo 510 yd", "Darth Vader " + String.format("%.1f", 2.1) + " mi"), rows(act));

		assertEquals("50 yd", range(act));
		act.findViewById(R.id.rangePlus_btn).performClick();
		assertEquals("200 yd", range(act));
		// Still stored in metres: 200 yd is 182.88 m, stored as 183.
		assertEquals("183", config(R.string.appCfg_currRdrRange));
		// Twelve more presses from 200 yd land on the 150 mi step, stored as 241410 m.
		for (int i = 0; i < 12; i++) act.findViewById(R.id.rangePlus_btn).performClick();
		assertEquals("150 mi", range(act));
		assertEquals("241410", config(R.string.appCfg_currRdrRange));
	}

	@Test
	public void poiDueNorthIsDrawnAboveTheCentre()
	{
		ContentValues poi = new ContentValues();
		poi.put(app.getString(R.string.tc_poi_name), "Well");
		poi.put(app.getString(R.string.tc_poi_gpsLat), 53.0002);   // about 22 m north, same longitude
		poi.put(app.getString(R.string.tc_poi_gpsLon), 18.5);
		PeerDbHelper db = new PeerDbHelper(app);
		PoiTable.insertPoi(poi, app, db);
		db.close();
		LocTrackerAct act = openWithFix();

		// POIs are drawn last; range 50 m reaches the disc's edge at half the radar's width
		RadarCanvas radar = RadarCanvas.drawRadarOf(act);
		// Gives x and y of the last circle drawn, which is the POI's.
		float[] well = radar.lastCircle();
		// Due north keeps the centre's x, within 1 pixel.
		assertEquals(radar.size / 2f, well[0], 1f);
		// y rises by 22.2/50 of the radius; for example, a size of 400 gives 200 - 0.444 * 200 =
		// 111.2, within 400/50 = 8 pixels.
		assertEquals(radar.size / 2f - 22.2f / 50 * (radar.size / 2f), well[1], radar.size / 50f);
		assertFalse(radar.texts.isEmpty());
	}
}
