/*
 * Checks that the main screen's six option boxes and its unit button store their values, and that
 * the clear button resets the found flag only for a watched peer. It also checks that the theme
 * button restarts the screen, which then reads every option back. Peer state is set directly
 * through PeerTable before the screen is shown, using helpers from RadarDevice.
 */
package gmin.app.personalradar.free;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import app.db.ConfigDatabase;
import app.db.PeerDbHelper;
import app.db.PeerTable;

import static gmin.app.personalradar.free.RadarDevice.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's option boxes and buttons are stored, read back, and "clear" resets the shown peers. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenOptionsTest
{
	@Test
	public void optionsAreStoredAndReadBackAndClearResetsTheShownPeers()
	{
		grantPermissions(true);
		// The first start creates the config and the sample peers; the returned controller is not
		// kept.
		Robolectric.buildActivity(ScanListAct.class).setup();	// first start: config and the sample peers
		String shown = app().getString(R.string.test_peer1_mac), hidden = app().getString(R.string.test_peer2_mac);
		PeerDbHelper db = new PeerDbHelper(app());	// as the radar and the peer list left them:
		// This peer stays watched, with a found flag of 1.
		PeerTable.setFoundFlag(app(), peerId(shown), db, 1);	// peer 1 in range
		ContentValues notWatched = new ContentValues();
		notWatched.put(app().getString(R.string.tc_peer_selected_flag), 0);
		notWatched.put(app().getString(R.string.tc_peer_found_flag), -1);
		// The selected and found flags are written together in one update.
		PeerTable.updatePeer(peerId(hidden), notWatched, app(), db);	// peer 2 lost and no longer watched
		ScanListAct act = mainScreen();

		// Each box is clicked once, flipping it from the state it was shown in.
		for (int box : new int[] {R.id.useGps_cb, R.id.heartbit_cb, R.id.alarm_cb, R.id.alarm_in_cb, R.id.alarm_out_cb, R.id.lockscreen_alert_cb})
			((CheckBox)act.findViewById(box)).performClick();
		act.findViewById(R.id.units_btn_iv).performClick();
		assertEquals("1", config(R.string.appCfg_useGPS));
		assertEquals("1", config(R.string.appCfg_heartAudioEnabled));
		assertEquals("1", config(R.string.appCfg_alertAudioEnabled));
		assertEquals("0", config(R.string.appCfg_alertInRange));
		assertEquals("0", config(R.string.appCfg_alertOutOfRange));
		// The lock-screen option is read from shared preferences rather than the config table.
		// With a default of 1, reading 0 proves a write happened.
		assertEquals(0, japf().getInt(app().getString(R.string.appShPref_lockScreenNotyfication), 1));
		assertEquals("1", config(R.string.appCfg_distanceUnit));
		assertEquals("mi", ((Button)act.findViewById(R.id.units_btn_iv)).getText().toString());

		// Clear takes the watched peer from 1 to 0 and leaves the unwatched peer at -1.
		act.findViewById(R.id.clear_btn).performClick();
		assertEquals(0, foundFlag(shown));
		assertEquals(-1, foundFlag(hidden));

		act.findViewById(R.id.uiThemeSel_btn).performClick();	// next theme: the screen restarts in it
		// The theme index is stored before the restart; after one click it reads 5.
		assertEquals(5, app().getSharedPreferences("athp", Context.MODE_PRIVATE).getInt("ati", -1));
		// The restart is delayed, so the looper is advanced 300 ms before the activity is expected
		// to be finishing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertTrue(act.isFinishing());
		Intent restart = shadowOf(act).getNextStartedActivity();
		// The screen is rebuilt from the intent it started for itself.
		ScanListAct again = mainScreen(restart);
		// After the restart the theme button names theme 5, and every option shows the value
		// written above.
		assertEquals(app().getString(R.string.text_uiTheme5_name), ((Button)again.findViewById(R.id.uiThemeSel_btn)).getText().toString());
		assertTrue(((CheckBox)again.findViewById(R.id.useGps_cb)).isChecked());
		assertTrue(((CheckBox)again.findViewById(R.id.heartbit_cb)).isChecked());
		assertTrue(((CheckBox)again.findViewById(R.id.alarm_cb)).isChecked());
		assertFalse(((CheckBox)again.findViewById(R.id.alarm_in_cb)).isChecked());
		assertFalse(((CheckBox)again.findViewById(R.id.alarm_out_cb)).isChecked());
		assertFalse(((CheckBox)again.findViewById(R.id.lockscreen_alert_cb)).isChecked());
		assertEquals("mi", ((Button)again.findViewById(R.id.units_btn_iv)).getText().toString());
	}

	private static String config(int key)
	{
		return ConfigDatabase.getConfigValue(app(), app().getString(key));
	}
}
