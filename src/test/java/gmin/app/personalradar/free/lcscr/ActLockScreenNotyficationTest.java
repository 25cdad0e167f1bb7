/*
 * Sets flags on named peers in the database, then opens the lock-screen alert twice and checks its
 * list text, radar icon and where each button leads. The first time a selected peer is in range;
 * the second time that peer is marked -1. flags() writes through PeerTable to the database the
 * activity reads, so it must run before each buildActivity.
 */
package gmin.app.personalradar.free.lcscr;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.db.ConfigDatabase;
import app.db.PeerDbHelper;
import app.db.PeerRecord;
import app.db.PeerTable;
import gmin.app.personalradar.free.R;
import gmin.app.personalradar.free.ScanListAct;
import gmin.app.personalradar.free.ServiceBeep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The lock-screen alert: the selected peers now in range, green or red radar icon, OK
 * stops the alert sound, the app button opens the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ActLockScreenNotyficationTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Updates every peer whose name column matches, so duplicates all change; a name that matches
	 * none changes nothing and raises no error.
	 */
	private void flags(String name, int selected, int found)
	{
		PeerDbHelper db = new PeerDbHelper(app);
		for (PeerRecord r : PeerTable.getAllPeers(app, db))
			if (name.equals(r.getValues().getAsString(app.getString(R.string.tc_peer_name))))
			{
				ContentValues cv = new ContentValues();
				cv.put(app.getString(R.string.tc_peer_selected_flag), selected);
				cv.put(app.getString(R.string.tc_peer_found_flag), found);
				PeerTable.updatePeer(r.getPeerId(), cv, app, db);
			}
		db.close();
	}

	/**
	 * Gives the resource id the icon's drawable was created from.
	 */
	private static int icon(ActLockScreenNotyfication act)
	{
		return shadowOf(((ImageView) act.findViewById(R.id.rdr_iv)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void listsSelectedPeersInRangeOkStopsTheSoundAppButtonOpensMainScreen()
	{
		// The config database must exist before the activity starts.
		new ConfigDatabase(app).initialize();
		flags("Han Solo", 1, 1);
		flags("Darth Vader", 0, 1);   // in range but not watched
		ActLockScreenNotyfication act = Robolectric.buildActivity(ActLockScreenNotyfication.class).setup().get();
		assertEquals("Han Solo", ((TextView) act.findViewById(R.id.msg_tv)).getText().toString());
		// Green, with Han Solo selected and flagged 1.
		assertEquals(R.drawable.rdr2_scan_g, icon(act));
		act.findViewById(R.id.ok_btn).performClick();
		// OK's service start is the first one queued in this test, so taking the next one yields
		// it.
		Intent beep = shadowOf(app).getNextStartedService();
		assertEquals(ServiceBeep.class.getName(), beep.getComponent().getClassName());
		assertEquals("BCL", beep.getAction());
		assertTrue(act.isFinishing());

		// Found flag -1 leaves no selected peer in range: empty message and red icon.
		flags("Han Solo", 1, -1);
		act = Robolectric.buildActivity(ActLockScreenNotyfication.class).setup().get();
		assertEquals("", ((TextView) act.findViewById(R.id.msg_tv)).getText().toString());
		assertEquals(R.drawable.rdr2_scan_r, icon(act));
		act.findViewById(R.id.start_app_btn).performClick();
		assertEquals(ScanListAct.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
		assertTrue(act.isFinishing());
	}
}
