/*
 * Covers the peer management screens against a real PeerDbHelper: the watch-list check boxes, the
 * peer editor's add, edit, delete and validation, and a scan that fills a peer id from devices a
 * shadow Wi-Fi Direct radio reports in range. store() gives each test an initialized config store
 * and its own helper. stopRadar() empties the shadow range, stops the radar service if the test
 * started it, and closes the helper, so no state carries into the next test. The radar service
 * runs its work on its own looper, which idleRadar() drains.
 */
package gmin.app.personalradar.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.db.ConfigDatabase;
import app.db.PeerDbHelper;
import app.db.PeerRecord;
import app.db.PeerTable;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import p2p.CipherUtil;
import radio.ShadowWifiDirectRadio;

/** Choosing the watched peers, adding/editing/deleting a peer, scanning for ids. */
@RunWith(RobolectricTestRunner.class)
public class PeerEditingTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private PeerDbHelper db;
	/**
	 * Set only by the scan test and null in the others, which stopRadar() checks before stopping
	 * anything.
	 */
	private ServiceController<P2PBgService2> radar;

	@Before
	public void store()
	{
		new ConfigDatabase(app).initialize();
		db = new PeerDbHelper(app);
	}

	@After
	public void stopRadar()
	{
		ShadowWifiDirectRadio.clearRange();
		if (radar != null)
		{
			// Sends the stop action through the same controller with start id 2, after the 1 used
			// to start it. Draining the radar looper afterwards lets the stop complete before the
			// test ends.
			radar.withIntent(new Intent(app, P2PBgService2.class).setAction("P2PBgSrvc2:stop")).startCommand(0, 2);
			idleRadar();
		}
		db.close();
	}

	/**
	 * Reads the service's private "looper" field by reflection; this only works once radar has
	 * been set.
	 */
	private void idleRadar() { shadowOf((Looper) ReflectionHelpers.getField(radar.get(), "looper")).idle(); }

	private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	private ArrayList<PeerRecord> peers() { return PeerTable.getAllPeers(app, db); }

	/**
	 * Reads one column of a stored peer as a string, with the column named by a string resource.
	 */
	private String peerValue(long id, int column) { return PeerTable.getPeer(id, app, db).getAsString(app.getString(column)); }

	private EditPeerAct editor(long pi)
	{
		Intent i = new Intent(app, EditPeerAct.class);
		// An id of -1 means a new peer, with no "pi" extra and no action. Any other id is passed
		// in "pi" with ACTION_PICK to open that stored peer.
		if (pi != -1) i.putExtra("pi", pi).setAction(Intent.ACTION_PICK);
		return Robolectric.buildActivity(EditPeerAct.class, i).setup().get();
	}

	private static void type(Activity a, int id, String text) { ((EditText) a.findViewById(id)).setText(text); }

	private static String text(View v) { return ((TextView) v).getText().toString(); }

	private static void pressInLatestDialog(int button)
	{
		// Acts only on the latest dialog, then idles the main looper so the work its click posted
		// has run.
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		idle();
	}

	@Test
	public void checkBoxesChooseWhichPeersTheRadarWatches()
	{
		// Ids of the two seeded peers, in stored order.
		long vader = peers().get(0).getPeerId(), han = peers().get(1).getPeerId();
		ContentValues off = new ContentValues();
		off.put(app.getString(R.string.tc_peer_selected_flag), 0);
		// The first peer is unselected beforehand, so the two boxes start in opposite states.
		PeerTable.updatePeer(vader, off, app, db);

		PeersMgmtAct act = Robolectric.buildActivity(PeersMgmtAct.class).setup().get();
		ViewGroup list = act.findViewById(R.id.waitlist_ll);
		// Each row's child 0 is its check box and child 1 its name.
		CheckBox vaderBox = (CheckBox) ((ViewGroup) list.getChildAt(0)).getChildAt(0);
		CheckBox hanBox = (CheckBox) ((ViewGroup) list.getChildAt(1)).getChildAt(0);
		assertEquals("Han Solo", text(((ViewGroup) list.getChildAt(1)).getChildAt(1)));
		assertFalse(vaderBox.isChecked());
		assertTrue(hanBox.isChecked());

		vaderBox.performClick();
		hanBox.performClick();
		// After OK both stored flags are flipped: the first peer to "1" and the second to "0".
		act.findViewById(R.id.ok_btn).performClick();

		assertEquals("1", peerValue(vader, R.string.tc_peer_selected_flag));
		assertEquals("0", peerValue(han, R.string.tc_peer_selected_flag));
		assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
		assertTrue(act.isFinishing());
	}

	@Test
	public void addEditAndDeleteAPeerAskingFirst()
	{
		EditPeerAct add = editor(-1);
		assertEquals(View.GONE, add.findViewById(R.id.del_btn).getVisibility());
		// The id is typed with surrounding spaces and is stored trimmed.
		type(add, R.id.mac_et, " luke.sky ");
		type(add, R.id.name_et, "Luke");
		type(add, R.id.pass_et, "xwing1");
		type(add, R.id.desc_et, "pilot");
		add.findViewById(R.id.ok_btn).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		assertEquals(3, peers().size());
		// A new peer comes last, after the two seeded ones.
		long luke = peers().get(2).getPeerId(); // Darth Vader, Han Solo, Luke
		assertEquals("luke.sky", peerValue(luke, R.string.tc_peer_devid));
		assertEquals("xwing1", peerValue(luke, R.string.tc_peer_pass));

		ActivityController<EditPeerAct> editing = Robolectric.buildActivity(EditPeerAct.class,
				new Intent(app, EditPeerAct.class).putExtra("pi", luke).setAction(Intent.ACTION_PICK)).setup();
		EditPeerAct edit = editing.get();
		assertEquals("luke.sky", text(edit.findViewById(R.id.mac_et)));
		assertEquals("pilot", text(edit.findViewById(R.id.desc_et)));
		type(edit, R.id.name_et, "Luke S");
		// Taking the editor through pause, stop and back to resume keeps the unsaved name in the
		// field.
		editing.pause().stop().restart().start().resume();	// away and back: the edit stays
		assertEquals("Luke S", text(edit.findViewById(R.id.name_et)));
		edit.findViewById(R.id.ok_btn).performClick();
		assertEquals("Luke S", peerValue(luke, R.string.tc_peer_name));
		// Editing keeps the count at three, because the row is updated rather than added.
		assertEquals(3, peers().size());

		EditPeerAct del = editor(luke);
		del.findViewById(R.id.del_btn).performClick();
		// Cancel on the confirmation leaves the peer stored and the editor open.
		pressInLatestDialog(R.id.cancel_btn);
		assertEquals("Luke S", peerValue(luke, R.string.tc_peer_name));
		assertFalse(del.isFinishing());

		del.findViewById(R.id.del_btn).performClick();
		// OK on the confirmation removes the row, sets RESULT_OK and finishes the editor.
		pressInLatestDialog(R.id.ok_btn);
		assertNull(PeerTable.getPeer(luke, app, db));
		assertEquals(2, peers().size());
		assertEquals(Activity.RESULT_OK, shadowOf(del).getResultCode());
		assertTrue(del.isFinishing());
	}

	@Test
	public void aPeerWithoutIdOrNameIsRefusedWithAMessage()
	{
		EditPeerAct add = editor(-1);
		type(add, R.id.name_et, "Luke");
		add.findViewById(R.id.ok_btn).performClick();
		// With no id, the id message comes first; the name message appears only once an id is
		// present.
		assertEquals("Device ID ?", text(ShadowDialog.getLatestDialog().findViewById(R.id.alert_text1)));

		type(add, R.id.mac_et, "luke.sky");
		type(add, R.id.name_et, "");
		add.findViewById(R.id.ok_btn).performClick();
		assertEquals("Name ?", text(ShadowDialog.getLatestDialog().findViewById(R.id.alert_text1)));

		assertFalse(add.isFinishing());
		// Neither refusal adds a row, so only the two seeded peers remain.
		assertEquals(2, peers().size());
	}

	/** The buttons of the latest popup, after the scan's 15 s. */
	private List<String> pickerAfterScan()
	{
		// Advances the main looper by 15 s so the scan's wait runs out and the device picker
		// replaces the progress popup.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		PopupWindow picker = shadowOf(app).getLatestPopupWindow();
		assertEquals(app.getString(R.string.text_SelectDevice), text(picker.getContentView().findViewById(R.id.dlg_title_tv)));
		ViewGroup buttons = picker.getContentView().findViewById(R.id.dlg_scroll_ll);
		List<String> out = new ArrayList<>();
		// Each child of the scroll area is one button, and its text is the id it offers.
		for (int i = 0; i < buttons.getChildCount(); i++) out.add(text(buttons.getChildAt(i)));
		return out;
	}

	@Test
	public void scanOffersTheIdsThatArrivedAndPickingOneFillsTheId()
	{
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		ShadowAlarmManager.setCanScheduleExactAlarms(true);
		// Places one device in range that advertises a peer id and a password that CipherUtil
		// encrypted with the password itself as the key.
		ShadowWifiDirectRadio.putInRange("aa:bb:cc:dd:ee:01", Map.of(app.getString(R.string.p2pDnsRecordKey_devId), "luke.sky",
				app.getString(R.string.p2pDnsRecordKey_devPass), CipherUtil.encrypt("xwing1", "xwing1")));

		EditPeerAct add = editor(-1);
		add.findViewById(R.id.scan_btn).performClick();
		// nearby devices is asked for; background location is left to a request of its own
		List<String> asked = List.of(shadowOf(add).getLastRequestedPermission().requestedPermissions);
		assertTrue(asked.contains(Manifest.permission.NEARBY_WIFI_DEVICES));
		assertFalse(asked.contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION));
		// Granted only after the request was checked, as if the user had accepted it.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES);
		PopupWindow progress = shadowOf(app).getLatestPopupWindow();
		assertEquals(app.getString(R.string.text_scanning), text(progress.getContentView().findViewById(R.id.dlg_title_tv)));
		assertTrue(progress.isShowing());

		// the scan starts the radar service, which Android then runs
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(P2PBgService2.class.getName(), start.getComponent().getClassName());
		radar = Robolectric.buildService(P2PBgService2.class, start).create().startCommand(0, 1);
		idleRadar();

		// Only the advertised id is offered, and the progress popup is no longer showing.
		assertEquals(List.of("luke.sky"), pickerAfterScan());
		assertFalse(progress.isShowing());
		PopupWindow picker = shadowOf(app).getLatestPopupWindow();
		((ViewGroup) picker.getContentView().findViewById(R.id.dlg_scroll_ll)).getChildAt(0).performClick();
		idle();
		assertEquals("luke.sky", text(add.findViewById(R.id.mac_et)));
		assertFalse(picker.isShowing());

		// nobody in range: a second scan offers only the "no devices" button
		ShadowWifiDirectRadio.takeOutOfRange("aa:bb:cc:dd:ee:01");
		add.findViewById(R.id.scan_btn).performClick();
		// With the device out of range, the picker holds only the no-devices button.
		assertEquals(List.of(app.getString(R.string.text_NoDevices)), pickerAfterScan());
	}
}
