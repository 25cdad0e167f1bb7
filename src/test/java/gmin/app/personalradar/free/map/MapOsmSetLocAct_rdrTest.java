/*
 * Robolectric tests that reach the map screen the way the app does. An EditPOIAct is built with a
 * "pid" extra, its map button is clicked, and the intent it started is used to build
 * MapOsmSetLocAct_rdr. Before each test the location and write-settings permissions are granted
 * and ConfigDatabase is initialized. The main looper runs only when idleFor is called, so every
 * action is followed by an idle. Results are read from shadow state: started and result intents,
 * the latest dialog or popup, system settings, shared preferences and the POI table.
 */
package gmin.app.personalradar.free.map;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.db.ConfigDatabase;
import app.db.PeerDbHelper;
import app.db.PoiTable;
import gmin.app.personalradar.free.EditPOIAct;
import gmin.app.personalradar.free.PhoneContactsListAct_v2;
import gmin.app.personalradar.free.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The map screen, opened from the POI screen's map button as the app opens it. Tiles stay
 * blank (no network); positions, markers, distances and results are the app's own.
 */
@RunWith(RobolectricTestRunner.class)
public class MapOsmSetLocAct_rdrTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp()
	{
		// Granted up front so neither the GPS button's location request nor the brightness panel's
		// write to Settings.System meets a refusal.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.WRITE_SETTINGS);
		new ConfigDatabase(app).initialize();
	}

	private static void idleFor(long ms)
	{
		// Robolectric's paused main looper runs nothing on its own. This runs every task due
		// within ms of simulated time; with 0 it runs only tasks already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** EditPOIAct opened as the main screen opens it ("pid"), then its map button. */
	private static EditPOIAct editPoi(Object pid)
	{
		Intent i = new Intent(RuntimeEnvironment.getApplication(), EditPOIAct.class);
		// A Long pid names a stored POI row and the String "-1" a new one. Any other type throws
		// ClassCastException at the cast.
		if (pid instanceof Long) i.putExtra("pid", (Long) pid); else i.putExtra("pid", (String) pid);
		return Robolectric.buildActivity(EditPOIAct.class, i).setup().get();
	}

	private static Intent mapIntentFrom(Activity edit)
	{
		// The click must start the map screen. The next started intent is checked for its class
		// and returned with the extras EditPOIAct put in it.
		edit.findViewById(R.id.map_btn_iv).performClick();
		Intent map = shadowOf(edit).getNextStartedActivity();
		assertEquals(MapOsmSetLocAct_rdr.class.getName(), map.getComponent().getClassName());
		return map;
	}

	private static void menu(Activity map, int button)
	{
		map.findViewById(R.id.menu_btn_ll).performClick();
		// The menu button opens a dialog, so the button can only be found in the latest dialog
		// after that click. Idling afterwards runs the work the button posted.
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		idleFor(0);
	}

	private static String text(Activity act, int id)
	{
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	@Test
	public void tapInEditModeSetsTheTargetAndOkReturnsItToThePoiScreen()
	{
		EditPOIAct edit = editPoi("-1");
		Intent mapIntent = mapIntentFrom(edit);
		// A new POI ("-1") opens the map with md 1; the stored POI in the next test gives md 2.
		assertEquals(1, mapIntent.getIntExtra("md", -1));
		MapOsmSetLocAct_rdr map = Robolectric.buildActivity(MapOsmSetLocAct_rdr.class, mapIntent).setup().get();
		idleFor(0);

		// a single tap the way the phone gives it to the MapView: down, up, then the double-tap wait
		MapView mapView = map.findViewById(R.id.map);
		// The tap is offset from the centre by +40 and -60 px, so the expected point differs from
		// the map's initial centre.
		int x = mapView.getWidth() / 2 + 40, y = mapView.getHeight() / 2 - 60;
		// The projection is read before the tap, so the expected point depends only on the initial
		// centre and zoom.
		IGeoPoint expected = mapView.getProjection().fromPixels(x, y);
		long t = SystemClock.uptimeMillis();
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idleFor(1000);
		// Both sides use String.format with the default locale, so the decimal separator agrees.
		assertEquals(String.format("%.6f, %.6f", expected.getLatitude(), expected.getLongitude()), text(map, R.id.gps_data_tv));

		map.findViewById(R.id.ok_btn).performClick();
		assertTrue(map.isFinishing());
		Intent result = shadowOf(map).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
		assertEquals(expected.getLatitude(), result.getDoubleExtra("la", 0), 1e-9);
		assertEquals(expected.getLongitude(), result.getDoubleExtra("ln", 0), 1e-9);

		// receiveResult passes the result to EditPOIAct's onActivityResult with mapIntent as the
		// request, as the system would after the map screen finishes.
		shadowOf(edit).receiveResult(mapIntent, Activity.RESULT_OK, result);
		idleFor(0);
		assertEquals(String.format("%.6f", expected.getLatitude()), text(edit, R.id.gps_lat_et));
		assertEquals(String.format("%.6f", expected.getLongitude()), text(edit, R.id.gps_lon_et));
	}

	@Test
	public void storedPoiOnTheMapMenuGpsDistanceBrightnessRestartAndDelete() throws Exception
	{
		// POI 1 is seeded at 52.237688, 13.783475
		Intent mapIntent = mapIntentFrom(editPoi(1L));
		assertEquals(2, mapIntent.getIntExtra("md", -1));
		MapOsmSetLocAct_rdr map = Robolectric.buildActivity(MapOsmSetLocAct_rdr.class, mapIntent).setup().get();
		idleFor(0);
		MapView mapView = map.findViewById(R.id.map);

		// GPS button, a fix 0.01 degrees south of the target: the distance panel shows about 1.1 km
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The provider must be enabled before the GPS button is pressed. The distance panel stays
		// GONE until a fix arrives.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		assertEquals(View.GONE, map.findViewById(R.id.targetDistanceInfo_ll).getVisibility());
		map.findViewById(R.id.my_location_ll).performClick();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(52.227688);
		fix.setLongitude(13.783475);
		shadowOf(lm).simulateLocation(fix);
		idleFor(0);
		assertEquals(View.VISIBLE, map.findViewById(R.id.targetDistanceInfo_ll).getVisibility());
		// 0.01 degrees of latitude is about 1.11 km (about 111 km per degree), which shows as 1.1
		// with one decimal.
		assertEquals(String.format("%.1f", 1.1), text(map, R.id.targetDistance_tv));
		assertEquals("km", text(map, R.id.distanceUnit_tv));

		// menu: the three zoom buttons
		menu(map, R.id.zoom_h_btn);
		assertEquals(18, mapView.getZoomLevel());
		menu(map, R.id.zoom_m_btn);
		assertEquals(15, mapView.getZoomLevel());
		menu(map, R.id.zoom_l_btn);
		assertEquals(13, mapView.getZoomLevel());

		// location info: a new name, OK: the header shows it
		menu(map, R.id.show_descr_btn);
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.loc_name_et)).setText("Old mill");
		ShadowDialog.getLatestDialog().findViewById(R.id.dlg_ok_btn).performClick();
		idleFor(0);
		// The header is the text_LocationC string, then two spaces, then the new name.
		assertEquals(app.getString(R.string.text_LocationC) + "  Old mill", text(map, R.id.hdr_label));

		// share location: SMS leads to the phone-number picker
		menu(map, R.id.share_loc_btn);
		// Share opens a popup window rather than a dialog, so the SMS button is found through the
		// application's latest popup.
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.sms_btn).performClick();
		idleFor(0);
		Intent picker = shadowOf(map).getNextStartedActivity();
		assertEquals(PhoneContactsListAct_v2.class.getName(), picker.getComponent().getClassName());
		// ct is 1 for the SMS route, and svi carries the id of the pressed share button.
		assertEquals(1, picker.getIntExtra("ct", -1));
		assertEquals(R.id.sms_btn, picker.getIntExtra("svi", -1));

		// share map image: the chooser offers a content: URI that the app's provider opens as the PNG
		menu(map, R.id.prt_map_btn);
		// The started intent is a chooser, and the real send intent travels in its EXTRA_INTENT.
		Intent send = shadowOf(map).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		Uri png = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", png.getScheme());
		assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// Decoding the URI through the app's ContentResolver shows that the provider serves an
		// image as wide as the screen's root layout.
		assertEquals(map.findViewById(R.id.act_rl).getWidth(), BitmapFactory.decodeStream(app.getContentResolver().openInputStream(png)).getWidth());

		// day/night -> brightness: the panel opens and + raises the screen brightness (120 -> 135)
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 120);
		menu(map, R.id.day_night_mode_btn);
		// The test idles 250 ms here, longer than menu()'s own idle, before it looks up the
		// day/night dialog.
		idleFor(250);
		ShadowDialog.getLatestDialog().findViewById(R.id.set_bright_btn).performClick();
		idleFor(0);
		assertEquals(View.VISIBLE, map.findViewById(R.id.brightness_dlg).getVisibility());
		map.findViewById(R.id.br_plus_btn).performClick();
		assertEquals(135, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
		// The percentage uses integer arithmetic: 135 * 100 / 255 = 13500 / 255 = 52, so the label
		// reads 52%.
		assertEquals(135 * 100 / 255 + "%", text(map, R.id.br_auto_lbl));

		// day/night -> night mode 1: stored, and the screen restarts with the same target
		menu(map, R.id.day_night_mode_btn);
		idleFor(250);
		ShadowDialog.getLatestDialog().findViewById(R.id.n1_btn).performClick();
		// 400 ms covers the restart. By then night mode 1 is stored as color mode 3 in the shared
		// preferences named after the package.
		idleFor(400);
		assertEquals(3, app.getSharedPreferences(app.getPackageName(), 0).getInt(app.getString(R.string.appShPref_mapColorModeID), -1));
		assertTrue(map.isFinishing());
		Intent restart = shadowOf(map).getNextStartedActivity();
		assertEquals(MapOsmSetLocAct_rdr.class.getName(), restart.getComponent().getClassName());
		// The restart carries the stored target, not the GPS fix 0.01 degrees south of it.
		assertEquals(52.237688, restart.getDoubleExtra("la", 0), 1e-9);
		assertEquals(13.783475, restart.getDoubleExtra("ln", 0), 1e-9);

		// the restarted screen, for the stored POI: delete asks, then removes the row
		map = Robolectric.buildActivity(MapOsmSetLocAct_rdr.class, restart).setup().get();
		idleFor(0);
		map.findViewById(R.id.delete_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
		idleFor(0);
		// A fresh PeerDbHelper reads the table the screen deleted from, and getPoi gives null for
		// the removed row.
		PeerDbHelper db = new PeerDbHelper(app);
		assertNull(PoiTable.getPoi(1, app, db));
		db.close();
		assertTrue(map.isFinishing());
		// The result tells EditPOIAct which row was deleted, here id 1.
		assertEquals(1L, shadowOf(map).getResultIntent().getLongExtra("del", -1));
	}
}
