/*
 * Runs ConfigDatabase.initialize three times on one database: on an empty store, again after user
 * changes, and after the store is turned back into an older layout. Each pass checks the seeded
 * defaults and the rows seeded into the peer and POI tables, and that user values survive.
 */
package app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gmin.app.personalradar.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the config and peer stores rest on: ConfigDatabase.initialize and PeerTable. */
@RunWith(RobolectricTestRunner.class)
public class ConfigDatabaseTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	private String s(int id) { return app.getString(id); }

	/**
	 * Counts rows through a fresh PeerDbHelper; the try block closes the cursor.
	 */
	private int count(String table)
	{
		try (Cursor c = new PeerDbHelper(app).getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + table, null))
		{
			c.moveToFirst();
			return c.getInt(0);
		}
	}

	@Test
	public void initializeSeedsOnceKeepsUserValuesAndMendsAnOlderDatabase()
	{
		// A first run returns true and seeds the defaults: an empty device name, range 150, alert
		// on, two peers and two points of interest.
		assertTrue(new ConfigDatabase(app).initialize());
		assertEquals("", ConfigDatabase.getConfigValue(app, s(R.string.appCfg_thisDevName)));
		assertEquals("150", ConfigDatabase.getConfigValue(app, s(R.string.appCfg_currRdrRange)));
		assertEquals("1", ConfigDatabase.getConfigValue(app, s(R.string.appCfg_alertInRange)));
		assertEquals(2, count(s(R.string.db_tbl_peer)));
		assertEquals(2, count(s(R.string.db_tbl_poi)));

		// a second start keeps what the user stored and seeds nothing again
		ConfigDatabase.setConfigValue(app, s(R.string.appCfg_thisDevName), "Alpha1");
		ConfigDatabase.setConfigValue(app, s(R.string.appCfg_currRdrRange), "600");
		// The config row count before the second run; the same count afterwards shows that nothing
		// was inserted twice.
		int rows = ConfigDatabase.readConfig(app).size();
		new ConfigDatabase(app).initialize();
		assertEquals("Alpha1", ConfigDatabase.getConfigValue(app, s(R.string.appCfg_thisDevName)));
		assertEquals("600", ConfigDatabase.getConfigValue(app, s(R.string.appCfg_currRdrRange)));
		assertEquals(rows, ConfigDatabase.readConfig(app).size());
		assertEquals(2, count(s(R.string.db_tbl_peer)));
		assertEquals(2, count(s(R.string.db_tbl_poi)));

		// an older database: a config row and the peer GPS columns missing
		SQLiteDatabase db = new PeerDbHelper(app).getWritableDatabase();
		// Removing one config row and rebuilding the peer table without the GPS columns imitates
		// an older database.
		db.delete(s(R.string.db_tbl_config), s(R.string.tc_cfg_param_name) + "=?", new String[] {s(R.string.appCfg_distanceUnit)});
		db.execSQL("DROP TABLE " + s(R.string.db_tbl_peer));
		// The rebuilt table has every peer column except gpsLat, gpsLon and gpsUpdtTs.
		db.execSQL("CREATE TABLE " + s(R.string.db_tbl_peer) + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ s(R.string.tc_peer_devid) + " TEXT DEFAULT '', " + s(R.string.tc_peer_pass) + " TEXT DEFAULT '', "
				+ s(R.string.tc_peer_grp_id) + " INTEGER, " + s(R.string.tc_peer_name) + " TEXT DEFAULT '', "
				+ s(R.string.tc_peer_tel_no) + " TEXT DEFAULT '', " + s(R.string.tc_peer_email) + " TEXT DEFAULT '', "
				+ s(R.string.tc_peer_desc) + " TEXT DEFAULT '', " + s(R.string.tc_peer_selected_flag) + " INTEGER DEFAULT 1, "
				+ s(R.string.tc_peer_found_flag) + " INTEGER DEFAULT 0, " + s(R.string.tc_peer_notfound_cnt) + " INTEGER DEFAULT 0)");
		// One row is inserted so the test can check that it survives initialize.
		db.execSQL("INSERT INTO " + s(R.string.db_tbl_peer) + "(" + s(R.string.tc_peer_name) + ") VALUES ('Old')");
		assertNull(ConfigDatabase.getConfigValue(app, s(R.string.appCfg_distanceUnit)));

		new ConfigDatabase(app).initialize();
		// The missing row is filled in with its default, "0".
		assertEquals("0", ConfigDatabase.getConfigValue(app, s(R.string.appCfg_distanceUnit)));
		assertEquals("Alpha1", ConfigDatabase.getConfigValue(app, s(R.string.appCfg_thisDevName)));
		// The table now holds only the row named Old, so it is the first peer.
		PeerRecord old = PeerTable.getAllPeers(app, new PeerDbHelper(app)).get(0);
		assertEquals("Old", old.getValues().getAsString(s(R.string.tc_peer_name)));
		// Columns added to existing rows get -1 for latitude, longitude and update time.
		assertEquals(-1.0f, old.getValues().getAsFloat(s(R.string.tc_peer_gpsLat)), 0f);
		assertEquals(-1.0f, old.getValues().getAsFloat(s(R.string.tc_peer_gpsLon)), 0f);
		assertEquals(-1L, (long) old.getValues().getAsLong(s(R.string.tc_peer_gpsUpdtTs)));
	}
}
