/*
 * Starts the main screen twice on one store. The first launch is fresh and shows the first-run
 * setup and the request for a device name. Before the second launch, config values, peer found
 * flags and extra peers are written straight into the databases, and the test then checks what the
 * lists, check boxes and unit button show. launch() builds the activity and idles the main looper,
 * so any work it posted has run before rows are read.
 */
package gmin.app.personalradar.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import app.db.ConfigDatabase;
import app.db.PeerDbHelper;
import app.db.PeerRecord;
import app.db.PeerTable;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The launcher screen. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenListsTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	private ScanListAct launch()
	{
		ScanListAct act = Robolectric.buildActivity(ScanListAct.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return act;
	}

	/**
	 * Writes a config value under the key given by a string resource.
	 */
	private void config(int key, String value) { ConfigDatabase.setConfigValue(app, app.getString(key), value); }

	private boolean checked(ScanListAct act, int id) { return ((CheckBox) act.findViewById(id)).isChecked(); }

	/** Each row of a list as "name" or "name icon". */
	private static List<String> rows(ScanListAct act, int listId, int nameAt, boolean icon)
	{
		List<String> out = new ArrayList<>();
		ViewGroup list = act.findViewById(listId);
		for (int i = 0; i < list.getChildCount(); i++)
		{
			ViewGroup row = (ViewGroup) list.getChildAt(i);
			String s = ((TextView) row.getChildAt(nameAt)).getText().toString();
			// When icon is true, the resource id the drawable of the row's first child was created
			// from is appended, so each entry reads as the name followed by that id.
			if (icon) s += " " + shadowOf(((ImageView) row.getChildAt(0)).getDrawable()).getCreatedFromResId();
			out.add(s);
		}
		return out;
	}

	@Test
	public void showsDeviceNameSelectedPeersInOrOutOfRangePlacesAndOptions()
	{
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_BACKGROUND_LOCATION);

		// first start: the store is created and seeded, and with no name yet the name dialog opens
		ScanListAct first = launch();
		assertEquals("", ConfigDatabase.getConfigValue(app, app.getString(R.string.appCfg_thisDevName)));
		// The first launch asks for the device name with startActivityForResult. The checked
		// values are the request code 1224 and the MODE_SETUP value in the "md" extra.
		ShadowActivity.IntentForResult ask = shadowOf(first).getNextStartedActivityForResult();
		assertEquals(DevIDdlgAct.class.getName(), ask.intent.getComponent().getClassName());
		assertEquals(1224, ask.requestCode);
		assertEquals(DevIDdlgAct.MODE_SETUP, ask.intent.getIntExtra("md", -1));

		// later: a name, options and the radar's found flags are stored
		config(R.string.appCfg_thisDevName, "Alpha1");
		config(R.string.appCfg_useGPS, "1");
		config(R.string.appCfg_heartAudioEnabled, "1");
		config(R.string.appCfg_alertInRange, "0");
		config(R.string.appCfg_distanceUnit, "1");
		PeerDbHelper db = new PeerDbHelper(app);
		// The two seeded peers, in stored order.
		ArrayList<PeerRecord> peers = PeerTable.getAllPeers(app, db); // Darth Vader, Han Solo
		// Found flag -1 for the first peer and 1 for the second. Their rows then carry the red and
		// the green radar icons.
		PeerTable.setFoundFlag(app, peers.get(0).getPeerId(), db, -1);
		PeerTable.setFoundFlag(app, peers.get(1).getPeerId(), db, 1);
		// The peer with selected flag "1" is listed with the status-bar icon, and the one with "0"
		// does not appear in the list.
		for (String[] p : new String[][] {{"Leia", "1"}, {"Yoda", "0"}})
		{
			ContentValues cv = new ContentValues();
			cv.put(app.getString(R.string.tc_peer_name), p[0]);
			cv.put(app.getString(R.string.tc_peer_selected_flag), p[1]);
			// Inserted straight into the peer table with only the name and selected flag, without
			// going through PeerTable.
			db.getWritableDatabase().insert(app.getString(R.string.db_tbl_peer), null, cv);
		}
		db.close();

		ScanListAct act = launch();
		assertEquals("Alpha1", ((TextView) act.findViewById(R.id.my_id_tv)).getText().toString());
		assertEquals(List.of("Darth Vader " + R.drawable.rdr2_scan_r, "Han Solo " + R.drawable.rdr2_scan_g,
				"Leia " + R.drawable.status_bar_ico1), rows(act, R.id.waitlist_ll, 1, true));
		// The places list holds the two seeded POIs.
		assertEquals(List.of("Meeting place", "The car"), rows(act, R.id.poilist_ll, 1, false));
		assertTrue(checked(act, R.id.useGps_cb));
		assertTrue(checked(act, R.id.heartbit_cb));
		// alarm_cb and alarm_in_cb read unchecked, the latter because alertInRange is "0". The
		// out-of-range and lock-screen boxes read checked with no value written here.
		assertFalse(checked(act, R.id.alarm_cb));
		assertFalse(checked(act, R.id.alarm_in_cb));
		assertTrue(checked(act, R.id.alarm_out_cb));
		assertTrue(checked(act, R.id.lockscreen_alert_cb));
		// A distanceUnit of "1" shows as "mi".
		assertEquals("mi", ((Button) act.findViewById(R.id.units_btn_iv)).getText().toString());
	}
}
